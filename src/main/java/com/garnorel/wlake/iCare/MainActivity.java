/*
 * Shows a splash layout, then, once creation completes, prepares the database without clearing it,
 * enables the ProfileBootReceiver component and, one second later, replaces itself with
 * ProfileActivity. The delayed hop goes through a Handler and a Runnable held in fields so that
 * onDestroy can withdraw it.
 */
package com.garnorel.wlake.iCare;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.api.ProfileBootReceiver;
import com.garnorel.wlake.iCare.db.DataStorageService;

public class MainActivity extends AppCompatActivity {
    /**
     * Created with the activity on the main thread, so the posted hop also runs on the main
     * thread.
     */
    private final Handler mHideHandler = new Handler();
    private final Runnable mGotoNext = new Runnable() {
        @Override
        public void run() {
            gotoProfile();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // false is passed on to initDatabase as the clean flag, so existing data is kept.
        startDB(false);
        ComponentName profileBoot = new ComponentName(getApplicationContext(),
                ProfileBootReceiver.class);
        PackageManager pm = getApplicationContext().getPackageManager();
        // DONT_KILL_APP lets the component state change without the package manager stopping this
        // running app.
        pm.setComponentEnabledSetting(profileBoot,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        // Dropping any pending hop before posting leaves at most one queued on this handler.
        mHideHandler.removeCallbacks(mGotoNext);
        mHideHandler.postDelayed(mGotoNext, 1000);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left within the second opens nothing after it.
        mHideHandler.removeCallbacks(mGotoNext);
    }

    public void startDB(boolean cleanDB) {
        DataStorageService ds = new DataStorageService(getApplicationContext());
        ds.initDatabase(cleanDB);
    }

    public void gotoProfile() {
        Intent profileActivityIntent = new Intent(this, ProfileActivity.class);
        profileActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(profileActivityIntent);
        // Finishing after the start keeps the splash off the back stack.
        finish();
    }

}
