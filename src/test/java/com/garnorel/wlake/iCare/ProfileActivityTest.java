/*
 * Robolectric checks of the profile list screen. Each test stores profiles through the Profiles
 * helper into the application's database, starts ProfileActivity, and lets the main looper run
 * before reading the RecyclerView rows. The tests cover the rows shown for active profiles, the
 * editor opened for a new profile when nothing is stored, the editor opened for a tapped row, and
 * swipe-to-delete. For swipe-to-delete, the test also checks that the removed profile's rows are
 * gone from every table.
 */
package com.garnorel.wlake.iCare;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.domain.CareProfile;
import com.garnorel.wlake.iCare.domain.CareProfileSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * The helper and the activity both use this context, so they read and write the same database
     * file.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ProfileActivity start() {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Runs work the activity posted to the main looper, so the list is filled before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(ProfileActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.profileSummaryList);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsActiveProfilesWithTheirDoseWording() {
        Profiles.save(app, "Aspirin", 1, "2", 480);
        // Three times given, so times per day is 3. The 2.5 amount is shown unrounded in the
        // description.
        Profiles.save(app, "Brufen", 2.5f, "3", 480, 720, 1200);
        CareProfile expired = Profiles.build("Cough syrup", 1, "1", 480);
        // An end date one day (86400000 ms) in the past makes this profile inactive, so it must
        // not be listed.
        expired.schedule.setEndDateExact(new Date(System.currentTimeMillis() - 86400000L));
        Profiles.save(app, expired);

        RecyclerView list = list(start());

        // Two rows, not three, because the expired profile is left out.
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Aspirin", text(first, R.id.tvProfileName));
        assertEquals("1 item, once a day", text(first, R.id.tvProfileDesc));
        assertEquals("Brufen", text(list.getChildAt(1), R.id.tvProfileName));
        assertEquals("2.5 items, 3 times a day", text(list.getChildAt(1), R.id.tvProfileDesc));
    }

    @Test
    public void withNoProfilesTheEditorOpensForANewOne() {
        ProfileActivity activity = start();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), next.getComponent().getClassName());
        // A summary with a null profile id is what marks the editor as adding a new profile.
        assertNull(((CareProfileSummary) next.getParcelableExtra("profileSummary")).getProfileId());
    }

    @Test
    public void tappingARowOpensTheEditorForThatProfile() {
        CareProfile profile = Profiles.save(app, "Aspirin", 1, "2", 480);
        ProfileActivity activity = start();

        // Profiles.tap sends a down and an up at the centre of the row's content view, then
        // advances the looper.
        Profiles.tap(list(activity).getChildAt(0).findViewById(R.id.rlSummary));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), next.getComponent().getClassName());
        CareProfileSummary summary = next.getParcelableExtra("profileSummary");
        assertEquals(profile.getProfileId(), summary.getProfileId());
        assertEquals("Aspirin", summary.getName());
    }

    @Test
    public void swipingARowLeftRevealsItsDeleteButtonWhichDeletesThatProfile() {
        Profiles.save(app, "Aspirin", 1, "2", 480);
        CareProfile kept = Profiles.save(app, "Brufen", 2, "3", 600, 1200);
        RecyclerView list = list(start());
        View row = list.getChildAt(0);
        View delete = row.findViewById(R.id.btnDeleteIcon);
        // Before any swipe, the delete button sits at or past the row's right edge, out of sight.
        assertTrue(delete.getX() >= row.getWidth());

        View content = row.findViewById(R.id.rlSummary);
        // Moves the finger 100 px to the left within the content view.
        Profiles.drag(content, 250, 150);
        // After the swipe, the button is flush with the right edge and the content has moved left
        // by exactly the button's width. The delta of 1 px absorbs float rounding.
        assertEquals(row.getWidth() - delete.getWidth(), delete.getX(), 1);
        assertEquals(-delete.getWidth(), content.getX(), 1);
        delete.performClick();
        // Lets the posted delete work and the adapter update finish before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Brufen", text(list.getChildAt(0), R.id.tvProfileName));
        String id = kept.getProfileId();
        // Only the kept profile remains in Profile.
        assertEquals(Collections.singletonList(id), Profiles.rows(app, "SELECT ProfileId FROM Profile"));
        // One picture row and one schedule row are left, and both belong to the kept profile, so
        // the deleted profile's rows are gone.
        assertEquals(Arrays.asList(id, id), Profiles.rows(app,
                "SELECT ProfileId FROM ProfilePicture UNION ALL SELECT ProfileId FROM ProfileSchedule"));
        // Only Brufen's 600 and 1200 remain, so the deleted profile's 480 time row was removed
        // too.
        assertEquals(Arrays.asList("600", "1200"), Profiles.rows(app,
                "SELECT TriggerTimeExact FROM ProfileScheduleTime ORDER BY TriggerTimeExact"));
    }
}
