/*
 * Compact view that shows one CareProfileSummary as an icon, the profile name and a dose line. It
 * inflates its layout once in the constructors; setProfileSummary then fills the three child
 * views, so it must be called after construction.
 */
package com.garnorel.wlake.iCare.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.api.ProfileIconManager;
import com.garnorel.wlake.iCare.domain.CareProfileSummary;

public class ProfileNotificationView extends LinearLayout {

    public ProfileNotificationView(Context context) {
        super(context);
        initializeViews(context);
    }

    public ProfileNotificationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public ProfileNotificationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_profilenotification, this);

    }

    /**
     * The child views are looked up on each call, so the view can be refilled with another summary
     * at any time.
     */
    public void setProfileSummary(CareProfileSummary careProfileSummary) {
        ImageButton imgNotification = findViewById(R.id.imgProfileNotification);
        TextView tvName = findViewById(R.id.tvProfileNameNotification);
        TextView tvDesc = findViewById(R.id.tvProfileDescNotification);

        // The icon name passes straight to ProfileIconManager, even when the summary has no
        // picture and the name is null.
        imgNotification.setImageResource(ProfileIconManager.getSystemIcon(careProfileSummary.getIconName()));
        tvName.setText(careProfileSummary.getName());
        // Inserts the formatted dose into the text_take_item string; for example, 1.5f appears as
        // "1.5". Times per day is not shown.
        tvDesc.setText(String.format(getContext().getString(R.string.text_take_item),
                careProfileSummary.getItemTakenEachTimeString()));
    }
}
