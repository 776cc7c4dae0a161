/*
 * Robolectric checks of the profile editor and of the model and filters behind it. Most tests open
 * ProfileEditActivity with a "profileSummary" extra: a null id means add and a stored id means
 * edit. They then fill the form through its views, such as NumberSelectionView items,
 * TimePickerDialog and the save menu item, and read the stored rows back through Profiles.rows.
 * Other tests call the input filters directly, track changed columns on a loaded CareProfile, and
 * make a save fail midway. The default time zone is fixed to Tokyo before each test, and the zone
 * and locale are put back after it, because both are process-wide.
 */
package com.garnorel.wlake.iCare;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.os.Looper;
import android.text.SpannedString;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.api.ProfileManager;
import com.garnorel.wlake.iCare.db.DataStorageService;
import com.garnorel.wlake.iCare.domain.CareProfile;
import com.garnorel.wlake.iCare.domain.CareProfileSummary;
import com.garnorel.wlake.iCare.view.NumberSelectionItem;
import com.garnorel.wlake.iCare.view.NumberSelectionView;
import com.garnorel.wlake.iCare.view.filter.InputFilterDecimalDigits;
import com.garnorel.wlake.iCare.view.filter.InputFilterMinMax;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TimeZone zone;
    private final Locale locale = Locale.getDefault();

    @Before
    public void useTokyoTime() {
        // The previous default is kept so restoreTimeZone can put it back. Otherwise later tests
        // would run in Tokyo time.
        zone = TimeZone.getDefault();
        // UTC+9 all year, so a UTC minute is the local one less 540.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
        // The locale was captured when the test object was built. It is restored because one test
        // switches to a comma-decimal locale.
        Locale.setDefault(locale);
    }

    private ProfileEditActivity open(CareProfileSummary summary) {
        // The summary travels under the "profileSummary" key, the same key ProfileActivity uses
        // when it opens the editor.
        Intent intent = new Intent(app, ProfileEditActivity.class).putExtra("profileSummary", summary);
        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View item(ProfileEditActivity activity, int selection, int index) {
        // The index counts the choices inside a NumberSelectionView's input panel. For times per
        // day, index 0 is once a day, 1 is twice and 2 is three times.
        return ((LinearLayout) activity.findViewById(selection).findViewById(R.id.inputPanel)).getChildAt(index);
    }

    private static LinearLayout times(ProfileEditActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.timeEditList);
    }

    private static void pickTime(View timeRow, int hour, int minute) {
        // Clicking the time field opens a TimePickerDialog. The newest dialog is then driven as a
        // user would: set the time, then press OK.
        timeRow.findViewById(R.id.etTimeInput).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(ProfileEditActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsAProfileWithTwoTimes() {
        // In add mode the form starts with one time row.
        ProfileEditActivity activity = open(new CareProfileSummary(null));
        assertEquals("Add profile", activity.getSupportActionBar().getTitle());
        assertEquals(1, times(activity).getChildCount());

        ((EditText) activity.findViewById(R.id.etName)).setText("Vitamin D");
        Profiles.tap(item(activity, R.id.nsvTimesPerDay, 1));
        assertEquals(2, times(activity).getChildCount());
        pickTime(times(activity).getChildAt(0), 20, 0);
        pickTime(times(activity).getChildAt(1), 8, 30);
        assertEquals("8:30 AM", ((TextView) times(activity).getChildAt(0).findViewById(R.id.etTimeInput)).getText().toString());
        // The third icon choice is stored as icon name "3".
        Profiles.tap(item(activity, R.id.nsvIconSelect, 2));
        save(activity);

        assertEquals(Collections.singletonList("Vitamin D"), Profiles.rows(app, "SELECT Name FROM Profile"));
        assertEquals(Collections.singletonList("3"), Profiles.rows(app, "SELECT IconName FROM ProfilePicture"));
        // ItemTakenEachTime is multiplied by 10 and cast to an integer, so the float compares
        // exactly. A result of 10 means one item each time, left at its default.
        assertEquals(Collections.singletonList("2|10|Asia/Tokyo"),
                Profiles.rows(app, "SELECT TimesPerDay, CAST(ItemTakenEachTime * 10 AS INTEGER), TimeZone FROM ProfileSchedule"));
        // In Tokyo, 8:30 is 510 local minutes. 510 - 540 = -30, which wraps to 1410 in UTC. For
        // 20:00, 1200 - 540 = 660. Both times start switched on (1).
        assertEquals(Arrays.asList("510|1410|1", "1200|660|1"), Profiles.rows(app,
                "SELECT TriggerTimeExact, TriggerTimeUTC, NotificationToggle FROM ProfileScheduleTime ORDER BY TriggerTimeExact"));
        assertEquals("Changes saved.", ShadowToast.getTextOfLatestToast());
        // Saving arms the next reminder.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBlankNameShowsAnErrorAndWritesNothing() {
        // A name of only spaces counts as blank.
        ProfileEditActivity activity = open(new CareProfileSummary(null));
        ((EditText) activity.findViewById(R.id.etName)).setText("   ");
        save(activity);

        assertEquals("Please enter a name.", ((EditText) activity.findViewById(R.id.etName)).getError().toString());
        assertEquals(Collections.singletonList("0"), Profiles.rows(app, "SELECT COUNT(*) FROM Profile"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void editWritesTheChangesAndDeletesDroppedTimes() {
        // Times are given as 1200, 480, 720, so times per day is 3. The amount 2.5 is not whole.
        Profiles.save(app, "Aspirin", 2.5f, "4", 1200, 480, 720);
        // This profile is the only one stored, so index 0 is its summary.
        CareProfileSummary summary = new ProfileManager(app).loadAllActiveCareProfileSummary(new Date()).get(0);
        ProfileEditActivity activity = open(summary);
        assertEquals("Edit profile", activity.getSupportActionBar().getTitle());
        assertEquals("Aspirin", ((EditText) activity.findViewById(R.id.etName)).getText().toString());
        // The amount shows as 2.5 in the editable fourth choice.
        assertEquals("2.5", ((EditText) item(activity, R.id.nsvTakenEachTime, 3)).getText().toString());
        assertEquals(3, times(activity).getChildCount());
        // The stored order is 1200, 480, 720. The second row shows 12:00, so the rows are sorted
        // when the form loads.
        assertEquals("12:00 PM", ((TextView) times(activity).getChildAt(1).findViewById(R.id.etTimeInput)).getText().toString());

        ((EditText) activity.findViewById(R.id.etName)).setText("Aspirin 100");
        // Choosing once a day trims the list to one row.
        Profiles.tap(item(activity, R.id.nsvTimesPerDay, 0));
        assertEquals(1, times(activity).getChildCount());
        save(activity);

        assertEquals(Collections.singletonList("Aspirin 100"), Profiles.rows(app, "SELECT Name FROM Profile"));
        assertEquals(Collections.singletonList("1|2.5"), Profiles.rows(app, "SELECT TimesPerDay, ItemTakenEachTime FROM ProfileSchedule"));
        // The earliest time, 480, is kept, and the dropped 720 and 1200 rows are deleted from the
        // table.
        assertEquals(Collections.singletonList("480"), Profiles.rows(app, "SELECT TriggerTimeExact FROM ProfileScheduleTime"));
        // The summary passed to the editor is updated in place with the saved name.
        assertEquals("Aspirin 100", summary.getName());
    }

    @Test
    public void customNumberFiltersRefuseOutOfRangeAndExtraDigits() {
        // In these traces the existing text is "1" and the insert goes at its end unless another
        // text is given. With range 0..10, "11" is over 10 and is refused, while "10" is kept.
        InputFilterMinMax range = new InputFilterMinMax(0.0f, 10.0f);
        InputFilterDecimalDigits digits = new InputFilterDecimalDigits(2, 1);
        SpannedString one = new SpannedString("1");

        assertEquals("", range.filter("1", 0, 1, one, 1, 1).toString());
        assertNull(range.filter("0", 0, 1, one, 1, 1));
        // With at most 2 integer and 1 fraction digit, "2.55" has two fraction digits and "510"
        // has three integer digits, so both are refused. "1.5" passes both filters.
        assertEquals("", digits.filter("5", 0, 1, new SpannedString("2.5"), 3, 3).toString());
        assertEquals("", digits.filter("5", 0, 1, new SpannedString("10"), 0, 0).toString());
        assertNull(digits.filter(".5", 0, 2, one, 1, 1));
        assertNull(range.filter(".5", 0, 2, one, 1, 1));
    }

    @Test
    public void anEditOfALoadedProfileWritesOnlyTheChangedColumns() {
        // Saved with two times, so times per day is already 2.
        CareProfile stored = Profiles.save(app, "Aspirin", 1, "4", 480, 720);
        ProfileManager manager = new ProfileManager(app);
        CareProfile profile = manager.loadProfile(new CareProfileSummary(stored.getProfileId()));

        // Setters called between beginEdit and stopEdit record only the columns whose value really
        // changed.
        profile.beginEdit();
        profile.setName("Aspirin 100");
        // Setting times per day to the value it already has, 2, records nothing. The empty
        // schedule check at 499 depends on this.
        profile.schedule.setTimesPerDay(2);
        profile.schedule.ScheduledTimes.get(1).setNotificationToggle(0);
        profile.stopEdit();

        // Each object reports only its own changed columns. The name change appears on the
        // profile, and the toggle change appears on the second time only.
        assertEquals(new HashSet<>(Collections.singletonList("name")), profile.getContentValues().keySet());
        assertEquals(0, profile.schedule.getContentValues().size());
        assertEquals(0, profile.picture.getContentValues().size());
        assertEquals(0, profile.schedule.ScheduledTimes.get(0).getContentValues().size());
        assertEquals(new HashSet<>(Collections.singletonList("notificationToggle")),
                profile.schedule.ScheduledTimes.get(1).getContentValues().keySet());
    }

    @Test
    public void fewerTimesPerDayTwiceInARowDropsBothTimes() {
        ProfileEditActivity activity = open(new CareProfileSummary(null));
        ((EditText) activity.findViewById(R.id.etName)).setText("Zinc");
        // Starts at three times a day with 8:00, 9:00 and 10:00.
        Profiles.tap(item(activity, R.id.nsvTimesPerDay, 2));
        pickTime(times(activity).getChildAt(0), 8, 0);
        pickTime(times(activity).getChildAt(1), 9, 0);
        pickTime(times(activity).getChildAt(2), 10, 0);
        // Each decrease must remove a row even when it comes straight after another one, so only
        // 8:00 (480) is left.
        Profiles.tap(item(activity, R.id.nsvTimesPerDay, 1));
        Profiles.tap(item(activity, R.id.nsvTimesPerDay, 0));
        save(activity);

        assertEquals(Collections.singletonList("480"), Profiles.rows(app, "SELECT TriggerTimeExact FROM ProfileScheduleTime"));
    }

    @Test
    public void aCommaDecimalLocaleStillFindsThePresetAndSaves() {
        // Germany uses a comma as its decimal separator, and the stored amount 2 must still select
        // its choice in the form.
        Locale.setDefault(Locale.GERMANY);
        CareProfile stored = Profiles.save(app, "Zinc", 2, "1", 480);
        ProfileEditActivity activity = open(new CareProfileSummary(stored.getProfileId()));
        Profiles.tap(item(activity, R.id.nsvTimesPerDay, 1));
        // The row added by switching to twice a day gets 20:00, so the form is complete.
        pickTime(times(activity).getChildAt(1), 20, 0);
        save(activity);

        // Both the new times per day and the unchanged amount 2 are written back, without any
        // effect from the comma separator.
        assertEquals(Collections.singletonList("2|2"), Profiles.rows(app, "SELECT TimesPerDay, ItemTakenEachTime FROM ProfileSchedule"));
    }

    @Test
    public void aRestartKeepsTheUnsavedForm() {
        CareProfile stored = Profiles.save(app, "Aspirin", 1, "4", 480);
        // Runs once in add mode (null id) and once in edit mode for the stored profile.
        for (String id : new String[]{null, stored.getProfileId()}) {
            ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class,
                    new Intent(app, ProfileEditActivity.class).putExtra("profileSummary", new CareProfileSummary(id))).setup();
            EditText name = (EditText) controller.get().findViewById(R.id.etName);
            name.setText("Zinc");
            // The same activity and views are reused. The text survives only if no callback on the
            // way back refills the form.
            controller.pause().stop().restart().start().resume();
            assertEquals("Zinc", name.getText().toString());
        }
    }

    @Test
    public void settingItemsAgainForgetsTheOldSelection() {
        NumberSelectionView perDay = (NumberSelectionView) open(new CareProfileSummary(null)).findViewById(R.id.nsvTimesPerDay);
        // A new form has once a day selected.
        assertEquals("1", perDay.getSelectedItem().getValue());
        // Giving the view a new list of items clears the earlier selection.
        perDay.setItems(new ArrayList<>(Collections.singletonList(new NumberSelectionItem("4", null, "4"))), null, null, null, true);
        assertNull(perDay.getSelectedItem());
    }

    @Test
    public void aFailedSaveLeavesTheProfileNewSoARetryStoresIt() {
        // This storage fails on the first insert into ProfileScheduleTime, which comes after other
        // tables have been written in the same save.
        DataStorageService full = new DataStorageService(app) {
            @Override
            public void insert(String tableName, ContentValues values) {
                if (tableName.equals("ProfileScheduleTime")) {
                    throw new SQLiteFullException();
                }
                super.insert(tableName, values);
            }
        };
        full.initDatabase(false);
        CareProfile profile = Profiles.build("Zinc", 1, "1", 480);
        try {
            new ProfileManager(full).saveCareProfile(new CareProfileSummary(null), profile);
            fail();
        } catch (SQLiteFullException expected) {
            // After a failed save, the profile is still marked new, so the next save inserts it
            // again and does not try an update.
            assertTrue(profile.isNew());
        }
        // The Profile row written before the failure is gone as well, so the save is undone as a
        // whole.
        assertEquals(Collections.singletonList("0"), Profiles.rows(app, "SELECT COUNT(*) FROM Profile"));

        // Saving the same object again through normal storage works. The join returns exactly one
        // row: the profile with its 480 time.
        Profiles.save(app, profile);
        assertEquals(Collections.singletonList("Zinc|480"), Profiles.rows(app,
                "SELECT Name, TriggerTimeExact FROM Profile, ProfileScheduleTime"));
    }
}
