package com.garnorel.wlake.iCare;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garnorel.wlake.iCare.api.ProfileManager;
import com.garnorel.wlake.iCare.db.DbHelper;
import com.garnorel.wlake.iCare.domain.CareProfile;
import com.garnorel.wlake.iCare.domain.CareProfilePicture;
import com.garnorel.wlake.iCare.domain.CareProfileSchedule;
import com.garnorel.wlake.iCare.domain.CareProfileScheduleTime;
import com.garnorel.wlake.iCare.domain.CareProfileSummary;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: stores profiles through ProfileManager, reads tables back and taps views. */
final class Profiles {

    /** Stores a new profile whose times per day is the number of times given, all switched on. */
    static CareProfile save(Context context, String name, float taken, String icon, int... minutes) {
        return save(context, build(name, taken, icon, minutes));
    }

    /** A new profile, not stored, whose times per day is the number of times given. */
    static CareProfile build(String name, float taken, String icon, int... minutes) {
        CareProfile profile = new CareProfile();
        profile.setName(name);
        profile.schedule = new CareProfileSchedule(profile);
        profile.schedule.setTimesPerDay(minutes.length);
        profile.schedule.setItemTakenEachTime(taken);
        profile.picture = new CareProfilePicture(profile);
        profile.picture.setIconName(icon);
        for (int minute : minutes) {
            CareProfileScheduleTime time = new CareProfileScheduleTime(profile.schedule);
            time.setTriggerTimeExact(minute);
            profile.schedule.ScheduledTimes.add(time);
        }
        return profile;
    }

    static CareProfile save(Context context, CareProfile profile) {
        new ProfileManager(context).saveCareProfile(new CareProfileSummary(null), profile);
        return profile;
    }

    /** The rows of a query, one string per row with its columns joined by '|'. */
    static List<String> rows(Context context, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DbHelper.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        try (Cursor cur = db.rawQuery(sql, null)) {
            while (cur.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cur.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : "|").append(cur.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /** A finger going down at fromX and up at toX (both within the view), then the looper idles. */
    static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        if (fromX != toX) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void tap(View view) {
        drag(view, view.getWidth() / 2f, view.getWidth() / 2f);
    }

    private Profiles() {
    }
}
