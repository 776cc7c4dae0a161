package com.garnorel.wlake.iCare.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot, so the next one is set again from the current time once the
 * device has booted. MainActivity enables this receiver.
 */
public class ProfileBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new ProfileNotificationManager().resetAlarm(context);
        }
    }

}
