/*
 * Shows a dimmed pop-up window that lists the care profiles due at one time of day. The time
 * arrives in the "targettime" extra as minutes since midnight. It is read for the launching
 * intent, because onCreate calls onNewIntent, and for any later intent delivered to the running
 * activity. Each due profile summary is inflated into a row of a vertical list, and the window
 * closes on Done, on a touch outside, or when it stops being visible.
 */
package com.garnorel.wlake.iCare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.api.ProfileManager;
import com.garnorel.wlake.iCare.api.ProfileTimeHelper;
import com.garnorel.wlake.iCare.domain.CareProfileSummary;
import com.garnorel.wlake.iCare.view.ProfileNotificationView;

import java.util.ArrayList;
import java.util.Date;

public class ProfileNotificationActivity extends AppCompatActivity {

    // UI References
    private TextView headerText;
    private TextView headerDesc;
    private LinearLayout summaryList;
    /**
     * Used by onNewIntent to find the profiles due at the target time.
     */
    private ProfileManager profileManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        this.setFinishOnTouchOutside(true);
        profileManager = new ProfileManager(getApplicationContext());
        headerText = findViewById(R.id.tvNotificationTime);
        headerDesc = findViewById(R.id.tvNotificationDesc);
        summaryList = findViewById(R.id.profileNotificationList);
        TextView doneText = findViewById(R.id.tvDone);
        doneText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ProfileNotificationActivity.this.finish();
            }
        });
        WindowManager wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The window is 6/7 of the display in each direction; with integer division, a 1080 x 1920
        // display gives 925 x 1645.
        getWindow().setLayout(width*6/7, height*6/7);
        LayoutParams layoutParams = getWindow().getAttributes();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The content behind is dimmed to 90%, and the window is pinned to the top of the screen.
        layoutParams.dimAmount = 0.9f;
        layoutParams.gravity = Gravity.TOP;
        getWindow().setAttributes(layoutParams);
        // Sends the launching intent through the same path as later intents, so the first display
        // is filled as well.
        this.onNewIntent(this.getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle data = intent.getExtras();
        if (data != null) {
            // getInt returns 0 when the key is absent, so a missing time reads as hour 0, minute
            // 0.
            int targetTime = data.getInt("targettime");
            // Splits minutes since midnight into hour and minute; 510 gives hour 8, minute 30.
            int minute = targetTime % 60;
            int hour = targetTime / 60;
            headerText.setText(ProfileTimeHelper.toTimeString(hour, minute));
            ArrayList<CareProfileSummary> profileSummaryArrayList = profileManager
                    .findProfileSummaryByTime(new Date(), targetTime);
            if (profileSummaryArrayList != null) {
                headerDesc.setText(String.format(getString(R.string.notification_item_due), profileSummaryArrayList.size()));
                LayoutInflater inflater =
                        (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The rows of an earlier intent give way to this one's.
                summaryList.removeAllViews();
                for(int i = 0; i < profileSummaryArrayList.size(); i ++) {
                    // Inflated with no parent and cast, so the layout's root element must be a
                    // ProfileNotificationView.
                    ProfileNotificationView notificationView = (ProfileNotificationView)inflater.inflate(R.layout.content_profilesummarynotification, null);
                    notificationView.setProfileSummary(profileSummaryArrayList.get(i));
                    summaryList.addView(notificationView);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing here means a reminder that has been hidden, for example by another screen, is
        // not kept around for later.
        this.finish();
    }


}
