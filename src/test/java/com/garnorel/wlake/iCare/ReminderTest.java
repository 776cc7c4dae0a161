/*
 * Robolectric checks of the reminder path. Profiles are stored first. ProfileAlarmReceiver is then
 * called directly with a "targettime" extra holding the minute of the day that is due. The tests
 * read the posted notification from the shadow NotificationManager and the next alarm from the
 * shadow AlarmManager. Further tests check that the boot receiver arms the alarm, and that the
 * notification's content intent opens ProfileNotificationActivity, whose rows follow a new intent
 * and whose Done button closes it.
 */
package com.garnorel.wlake.iCare;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.api.ProfileAlarmReceiver;
import com.garnorel.wlake.iCare.api.ProfileBootReceiver;
import com.garnorel.wlake.iCare.domain.CareProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each test, so these shadows are looked up again each
     * time.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private void fire(int minute) {
        // Delivers the alarm straight to the receiver, so no real alarm has to go off.
        new ProfileAlarmReceiver().onReceive(app, new Intent(app, ProfileAlarmReceiver.class).putExtra("targettime", minute));
    }

    /** Checks that the next alarm goes off at the given time, today plus days, and carries that minute. */
    private void assertNextAlarm(int days, int hour, int minute, int extra) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The expected time is today, moved forward by the given days, in the default zone.
        // Comparing whole seconds ignores the milliseconds of the current time.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, days);
        expected.set(Calendar.HOUR_OF_DAY, hour);
        expected.set(Calendar.MINUTE, minute);
        expected.set(Calendar.SECOND, 0);
        assertEquals(expected.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        // The minute carried by the alarm is read from the intent inside its PendingIntent. -1
        // means the extra is missing.
        assertEquals(extra, shadowOf(alarm.operation).getSavedIntent().getIntExtra("targettime", -1));
    }

    private void saveFourAt0830AndOneAt2000() {
        for (String name : new String[]{"Aspirin", "Brufen", "Calcium", "Dexa"}) {
            // Four profiles due at 8:30 (510), each one item with icon "1".
            Profiles.save(app, name, 1, "1", 510);
        }
        // A fifth profile at 20:00 (1200), two items each time.
        Profiles.save(app, "Evening", 2, "2", 1200);
    }

    @Test
    public void alarmPostsTheDueProfilesAndSetsTheNextAlarmLaterToday() {
        saveFourAt0830AndOneAt2000();

        fire(510);

        assertEquals(1, notifications.getAllNotifications().size());
        Notification notification = notifications.getAllNotifications().get(0);
        // Four are due, three lines are shown, and the title counts the one left over.
        assertEquals("Due now, and 1 more", notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        // Each line is written as name: amount, and only the first three profiles get a line.
        assertEquals(Arrays.asList("Aspirin: 1", "Brufen: 1", "Calcium: 1"), Arrays.asList(
                notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).subList(0, 3));
        assertEquals(3, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // The next time after 510 today is 20:00, and its alarm carries 1200.
        assertNextAlarm(0, 20, 0, 1200);
    }

    @Test
    public void afterTheLastTimeOfTheDayTheNextAlarmIsTheEarliestTomorrow() {
        saveFourAt0830AndOneAt2000();

        fire(1200);

        // Only one profile is due at 1200, so no count is added to the title.
        assertEquals("Due now", notifications.getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        // No time is left today, so the next alarm is 8:30 tomorrow and carries 510.
        assertNextAlarm(1, 8, 30, 510);
    }

    @Test
    public void aSwitchedOffTimeNeitherNotifiesNorGetsAnAlarm() {
        CareProfile profile = Profiles.save(app, "Aspirin", 1, "1", 600, 700);
        profile.beginEdit();
        // Switches off the 600 time, which is 10:00, and saves the profile again.
        profile.schedule.ScheduledTimes.get(0).setNotificationToggle(0);
        Profiles.save(app, profile);

        fire(500);
        // From 500, the switched-off 600 is skipped, so the next alarm is 700, which is 11:40.
        assertNextAlarm(0, 11, 40, 700);
        fire(600);
        // A switched-off time posts no notification even when its minute is delivered.
        assertEquals(0, notifications.getAllNotifications().size());
    }

    @Test
    public void bootArmsTheAlarmAndATimeAtMidnightNotifiesWhenItComesAs1440() {
        // A time of 0 is midnight.
        Profiles.save(app, "Night", 1, "1", 0);

        new ProfileBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The alarm is for midnight tomorrow, and it carries 1440 instead of 0.
        assertNextAlarm(1, 0, 0, 1440);

        fire(1440);
        // Delivering 1440 still finds the profile stored at minute 0.
        assertEquals(1, notifications.getAllNotifications().size());
    }

    @Test
    public void theNotificationOpensTheDueScreenWhichDoneCloses() {
        saveFourAt0830AndOneAt2000();
        fire(510);
        // The intent inside the notification's tap action, which is then used to launch the screen
        // directly.
        Intent intent = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();

        ActivityController<ProfileNotificationActivity> controller =
                Robolectric.buildActivity(ProfileNotificationActivity.class, intent).setup();
        ProfileNotificationActivity activity = controller.get();

        assertEquals("8:30 AM", ((TextView) activity.findViewById(R.id.tvNotificationTime)).getText().toString());
        // All four profiles due at 8:30 are listed, not just the three lines shown in the
        // notification.
        assertEquals("4 items due", ((TextView) activity.findViewById(R.id.tvNotificationDesc)).getText().toString());
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.profileNotificationList);
        assertEquals(4, rows.getChildCount());
        // The fourth row, Dexa, is present here even though the notification text left it out.
        assertEquals("Dexa", ((TextView) rows.getChildAt(3).findViewById(R.id.tvProfileNameNotification)).getText().toString());
        assertEquals("Take 1", ((TextView) rows.getChildAt(3).findViewById(R.id.tvProfileDescNotification)).getText().toString());

        // A later notification tapped while the screen shows replaces its rows.
        controller.newIntent(new Intent(intent).putExtra("targettime", 1200));
        // The new intent's minute, 1200, is due for one profile, so the heading and the rows
        // follow it.
        assertEquals("1 items due", ((TextView) activity.findViewById(R.id.tvNotificationDesc)).getText().toString());
        assertEquals(1, rows.getChildCount());
        // Done finishes the activity once its click work has run on the looper.
        activity.findViewById(R.id.tvDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
