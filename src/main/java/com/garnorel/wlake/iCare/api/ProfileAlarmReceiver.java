/*
 * Handles the broadcast that ProfileNotificationManager.setAlarm schedules. Under a partial wake
 * lock it reads the alarm minute from the "targettime" extra, posts the notification for the
 * profiles due at that minute, and then schedules the following alarm, so each alarm leads to the
 * next one.
 */
package com.garnorel.wlake.iCare.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.garnorel.wlake.iCare.db.DataStorageService;

public class ProfileAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"_profile_medleaf_51");
        wl.acquire();

        if (intent != null) {
            int currentMinutes = intent.getIntExtra("targettime", -1);
            if (currentMinutes > 0) {
                ProfileNotificationManager notification = new ProfileNotificationManager();
                DataStorageService ds = new DataStorageService(context);
                ds.initDatabaseForRead();
                ProfileManager mgr = new ProfileManager(ds);
                notification.fireNotification(context, mgr, currentMinutes);
                // Runs after fireNotification and starts from currentMinutes, which createAlarm
                // moves one minute forward before it looks up the next time.
                notification.createAlarm(context, mgr, currentMinutes);
            }
        }

        wl.release();
    }

}
