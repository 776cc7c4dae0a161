/*
 * Robolectric checks of app start-up and of DbHelper's batch execution. The first test starts
 * MainActivity and checks three things in turn: the four profile tables exist on disk, the boot
 * receiver is enabled, and ProfileActivity is launched and the activity finishes after about one
 * second. The second test runs batches whose statements are joined by "--|" against an in-memory
 * database. It checks that a batch run in its own transaction is all kept or all undone.
 */
package com.garnorel.wlake.iCare;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import com.garnorel.wlake.iCare.api.ProfileBootReceiver;
import com.garnorel.wlake.iCare.db.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesDatabaseEnablesBootReceiverAndOpensProfileListAfterOneSecond() {
        // setup() drives the activity through create, start and resume, so database creation and
        // the delayed launch are already under way.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Opens the database file the activity wrote, read-only, by the same name DbHelper uses.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath(DbHelper.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN "
                + "('Profile', 'ProfilePicture', 'ProfileSchedule', 'ProfileScheduleTime')", null);
        // The IN list limits the count to the four expected tables, so other tables, such as
        // SQLite's own, do not change the result.
        assertEquals(4, cur.getCount());
        cur.close();
        db.close();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, ProfileBootReceiver.class)));

        // The main looper is paused, so posted work runs only as the clock is advanced. At 900 ms
        // the delayed launch has not fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(activity.isFinishing());
        // Another 100 ms brings the total to one second, which is when the launch and finish must
        // have happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBatchInItsOwnTransactionCommitsOrRollsBackWhole() {
        // An in-memory database with no file, so this test never touches the app's stored data.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DbHelper helper = new DbHelper(RuntimeEnvironment.getApplication());

        helper.execBatchSql(db, "CREATE TABLE A (X)--|INSERT INTO A VALUES (1)", true);
        try {
            // The first insert would succeed, but the second names a missing table. The whole
            // batch must therefore be undone.
            helper.execBatchSql(db, "INSERT INTO A VALUES (2)--|INSERT INTO Missing VALUES (3)", true);
            fail();
        } catch (SQLiteException expected) {
            // the batch's own failure, not one from ending the transaction
        }
        Cursor cur = db.rawQuery("SELECT X FROM A", null);
        // Only the row from the first batch is left, which proves the insert of 2 was rolled back.
        assertEquals(1, cur.getCount());
        cur.close();
        // The transaction is closed even though the batch threw.
        assertFalse(db.inTransaction());
        db.close();
    }
}
