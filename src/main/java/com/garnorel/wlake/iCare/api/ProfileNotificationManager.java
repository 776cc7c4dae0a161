/*
 * Schedules the single pending alarm that wakes ProfileAlarmReceiver and builds the notification
 * that the receiver posts. createAlarm turns a minute of the day, or the current time, into the
 * next trigger minute through ProfileManager.findNextNotificationTime, and setAlarm turns that
 * minute into a wall-clock time today or tomorrow. Every alarm uses the same PendingIntent
 * identity, so setting one replaces the one before it and cancelAlarm removes it. fireNotification
 * lists up to three profiles due at a minute and opens ProfileNotificationActivity for that minute
 * when tapped.
 */
package com.garnorel.wlake.iCare.api;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.ProfileNotificationActivity;
import com.garnorel.wlake.iCare.db.DataStorageService;
import com.garnorel.wlake.iCare.domain.CareProfileSummary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ProfileNotificationManager {

    /**
     * Starts a fresh chain from the current time with its own read-only storage, and closes the
     * database once the alarm is set.
     */
    public void resetAlarm(Context context) {
        DataStorageService ds = new DataStorageService(context);
        ds.initDatabaseForRead();
        ProfileManager mgr = new ProfileManager(ds);
        createAlarm(context, mgr, null);
        ds.closeDb();
    }

    /**
     * When targettime is null the current time is used. If no trigger time is found, no alarm is
     * set and any earlier alarm stays as it was.
     */
    public void createAlarm(Context context, ProfileManager pm, Integer targettime) {
        // find the next alarm.
        if (targettime == null) {
            // using the current time
            SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm");
            // get now timestamp
            String timeString = sdf3.format(new Date());
            // convert now to minutes
            String[] parts = timeString.split(":");
            // For example, 14:05 gives 14 * 60 + 5 = 845.
            targettime = Integer.parseInt(parts[0]) * 60 +  Integer.parseInt(parts[1]);
        }

        // Moves the lookup one minute past the given time, so an alarm that has just fired passes
        // the following minute rather than its own minute.
        targettime++;
        // A value above 1440 wraps back into the day, so a request of 1441 searches from minute 1.
        Integer nextAlaramTime = pm.findNextNotificationTime(targettime > 60 * 24 ? targettime - 60 * 24 : targettime);
        if (nextAlaramTime != null) {
            setAlarm(context, nextAlaramTime);
        }
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ProfileAlarmReceiver.class);
        // Request code 0 and the same receiver class match the PendingIntent that setAlarm
        // creates, because extras do not count when intents are compared, so this cancels that
        // alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmMgr.cancel(alarmIntent);
    }

    // set alarm for exact alarm time.
    private void setAlarm(Context context, int nextAlaramTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        boolean addDay = false;
        // A value above 1440 can only come from the fallback query in findNextNotificationTime,
        // and it means the same minute on the next day.
        if (nextAlaramTime > 60 * 24) {
            // that is next day.
            nextAlaramTime -= 60 * 24;
            addDay = true;
        }

        if (addDay) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // For example, 845 gives hour 14 and minute 5, with seconds set to zero.
        calendar.set(Calendar.HOUR_OF_DAY, (int)Math.floor(nextAlaramTime / 60.0f));
        calendar.set(Calendar.MINUTE, nextAlaramTime % 60);
        calendar.set(Calendar.SECOND, 0);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ProfileAlarmReceiver.class);
        // The extra carries the minute within the day, after any 1440 was taken off, so the
        // receiver always gets a value between 0 and 1440.
        intent.putExtra("targettime", nextAlaramTime);
        // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so the receiver
        // sees the newest target minute.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From API 23 setAlarmClock is used for the exact wake-up; older versions use setExact
        // with RTC_WAKEUP, which fires once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), null), alarmIntent);
        } else {
            // do NOT set the repeat.
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }

    /**
     * Posts nothing when no profile is due at currentMinutes on today's date.
     */
    @TargetApi(26)
    public void fireNotification(Context context, ProfileManager pm, int currentMinutes) {
        ArrayList<CareProfileSummary> profileSummaryArrayList = pm.findProfileSummaryByTime(new Date(), currentMinutes);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if ((profileSummaryArrayList != null) && (profileSummaryArrayList.size() > 0)) {
            // Falls back to the notification sound when the device has no default alarm sound.
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if(alarmSound == null){
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            NotificationCompat.Builder mBuilder;
            // Below API 26 the sound and priority are set on the builder itself; from API 26 they
            // come from the channel, which has to be registered before the builder uses its id.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_icon_black)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentText(context.getString(R.string.notification_summary))
                        .setSound(alarmSound);
            } else {
                String id = "MedLeaf_Channel_01";
                CharSequence name = context.getString(R.string.app_name);
                String description = context.getString(R.string.notification_summary);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription(description);

                AudioAttributes.Builder aBuilder = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
                mChannel.setSound(alarmSound, aBuilder.build());

                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.
                mNotificationManager.createNotificationChannel(mChannel);

                mBuilder = new NotificationCompat.Builder(context, id)
                        .setSmallIcon(R.drawable.ic_icon_black)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentText(context.getString(R.string.notification_summary))
                        .setSound(alarmSound);
            }

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            int total = profileSummaryArrayList.size();
            // At most three profiles are listed. With 5 due, 3 lines are shown and the title is
            // given 5 - 3 = 2 as the count of the rest.
            int shown = Math.min(total, 3);
            if (total <= shown) {
                // show all the elements
                inboxStyle.setBigContentTitle(context.getString(R.string.notification_item_summary));
            } else {
                // show the first elements and the count of the rest
                inboxStyle.setBigContentTitle(String.format(context.getString(R.string.notification_item_summary_more), total - shown));
            }

            String formatString = context.getString(R.string.notification_item_desc);


            for (int i = 0; i < shown; i++) {
                CareProfileSummary summary = profileSummaryArrayList.get(i);
                inboxStyle.addLine(String.format(formatString, summary.getName(), summary.getItemTakenEachTimeString()));
            }

            mBuilder.setStyle(inboxStyle);
            // The badge number counts every due profile, not only the lines shown.
            mBuilder.setNumber(profileSummaryArrayList.size());

            Intent resultIntent = new Intent(context, ProfileNotificationActivity.class);
            // Passes the minute to the activity so it can show the same profiles that this
            // notification lists.
            resultIntent.putExtra("targettime", currentMinutes);

            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // targettime extra each time.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);

            // The fixed id means each new notification replaces the previous one instead of adding
            // another.
            int mNotificationId = 1;

            Notification notification = mBuilder.build();
            // FLAG_AUTO_CANCEL removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(mNotificationId, notification);
        }
    }
}
