/*
 * Reads and writes care profiles through a DataStorageService: summary lists for a date or for a
 * date and minute, one full profile with its picture, schedule and schedule times, the next
 * trigger minute for alarms, and transactional save and delete. Queries come from raw SQL
 * resources and each cursor is closed in a finally block. Saving relies on the new, changed and
 * deleted flags of the domain objects and clears those flags only after a commit. Trigger times
 * are minutes of the day, and a time found on the day's earlier side is pushed forward by 1440 to
 * mean tomorrow.
 */
package com.garnorel.wlake.iCare.api;

import android.content.Context;
import android.database.Cursor;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.db.DataStorageService;
import com.garnorel.wlake.iCare.domain.CareProfile;
import com.garnorel.wlake.iCare.domain.CareProfilePicture;
import com.garnorel.wlake.iCare.domain.CareProfileSchedule;
import com.garnorel.wlake.iCare.domain.CareProfileScheduleTime;
import com.garnorel.wlake.iCare.domain.CareProfileSummary;

import java.util.ArrayList;
import java.util.Date;

public class ProfileManager {
    private DataStorageService ds;

    /**
     * Opens its own storage with initDatabase(false); the other constructor uses the caller's
     * storage as it stands, so that storage must already be initialized.
     */
    public ProfileManager(Context context) {
        ds = new DataStorageService(context);
        ds.initDatabase(false);
    }

    public ProfileManager(DataStorageService service) {
        this.ds = service;
    }

    /**
     * Returns null when the query gives no cursor, and an empty list when no rows match.
     */
    public ArrayList<CareProfileSummary> loadAllActiveCareProfileSummary(Date activeDate) {
        ArrayList<CareProfileSummary> list = null;
        String s = DataStorageService.toDbString(activeDate);

        // The same date string fills both query parameters.
        Cursor cur = ds.execQuery(R.raw.loadprofilesummary, new String[]{s, s});
        if (cur != null) {
            try {
                list = new ArrayList<CareProfileSummary>(cur.getCount());
                // Walks exactly getCount() rows with moveToNext, starting from the position before
                // the first row.
                for (int i = 0; i < cur.getCount(); i++) {
                    cur.moveToNext();

                    CareProfileSummary profile = new CareProfileSummary(cur.getString(cur.getColumnIndex("ProfileId")));
                    profile.setName(cur.getString(cur.getColumnIndex("Name")));
                    profile.setTimesPerDay(cur.getInt(cur.getColumnIndex("TimesPerDay")));
                    profile.setItemTakenEachTime(cur.getFloat(cur.getColumnIndex("ItemTakenEachTime")));
                    profile.setIconName(cur.getString(cur.getColumnIndex("IconName")));

                    list.add(profile);
                }
            } finally {
                cur.close();
            }
        }
        return list;
    }

    /**
     * Returns null when no row matches the summary's ProfileId. Otherwise the first row fills the
     * profile, its optional picture and its schedule, and a second query appends the schedule
     * times.
     */
    public CareProfile loadProfile(CareProfileSummary summary) {
        CareProfile profile = null;

        Cursor cur = ds.execQuery(R.raw.loadprofile, new String[]{summary.getProfileId()});
        if (cur != null) {
            try {
                if (cur.getCount() > 0) {
                    cur.moveToNext();
                    profile = new CareProfile(cur.getString(cur.getColumnIndex("ProfileId")));
                    profile.setName(cur.getString(cur.getColumnIndex("Name")));

                    // check if the picture is there.
                    String s = cur.getString(cur.getColumnIndex("ProfilePictureId"));
                    // A null ProfilePictureId means the profile has no picture, and
                    // profile.picture stays null.
                    if (s != null) {
                        profile.picture = new CareProfilePicture(profile, cur.getString(cur.getColumnIndex("ProfilePictureId")));
                        profile.picture.setIconName(cur.getString(cur.getColumnIndex("IconName")));
                    }

                    // is the schedule there?
                    profile.schedule = new CareProfileSchedule(profile, cur.getString(cur.getColumnIndex("ProfileScheduleId")));
                    profile.schedule.setStartDateExact(DataStorageService.fromDbString(cur.getString(cur.getColumnIndex("StartDateExact"))));
                    profile.schedule.setEndDateExact(DataStorageService.fromDbString(cur.getString(cur.getColumnIndex("EndDateExact"))));
                    profile.schedule.setTimeZone(cur.getString(cur.getColumnIndex("TimeZone")));
                    profile.schedule.setTimesPerDay(cur.getInt(cur.getColumnIndex("TimesPerDay")));
                    profile.schedule.setItemTakenEachTime(cur.getFloat(cur.getColumnIndex("ItemTakenEachTime")));
                }

                if ((profile != null) && (profile.schedule != null)) {
                    Cursor curTimes = ds.execQuery(R.raw.loadprofilescheduletimes, new String[]{profile.schedule.getProfileScheduleId()});
                    if (curTimes != null) {
                        try {
                            for (int i = 0; i < curTimes.getCount(); i++) {
                                curTimes.moveToNext();

                                CareProfileScheduleTime time = new CareProfileScheduleTime(profile.schedule, curTimes.getString(curTimes.getColumnIndex("ProfileScheduleTimeId")));

                                // The isNull check keeps a missing trigger time as null; getInt
                                // cannot return null, so an empty value would otherwise look like
                                // minute 0.
                                if (curTimes.isNull(curTimes.getColumnIndex("TriggerTimeExact"))) {
                                    time.setTriggerTimeExact(null);
                                } else {
                                    time.setTriggerTimeExact(curTimes.getInt(curTimes.getColumnIndex("TriggerTimeExact")));
                                }
                                if (curTimes.isNull(curTimes.getColumnIndex("TriggerTimeUTC"))) {
                                    time.setTriggerTimeUTC(null);
                                } else {
                                    time.setTriggerTimeUTC(curTimes.getInt(curTimes.getColumnIndex("TriggerTimeUTC")));
                                }
                                time.setNotificationToggle(curTimes.getInt(curTimes.getColumnIndex("NotificationToggle")));

                                profile.schedule.ScheduledTimes.add(time);
                            }
                        } finally {
                            curTimes.close();
                        }
                    }
                }
            } finally {
                cur.close();
            }
        }

        return profile;
    }

    /**
     * Returns a minute of the day, or that minute plus 1440 when the value comes from the fallback
     * query, or null when neither query gives a value. createAlarm passes the result to setAlarm,
     * which reads any value above 1440 as a time on the next day.
     */
    public Integer findNextNotificationTime(int targetTimeInMinutes) {
        Integer nextTime = null;
        Cursor cur;

        String[] params = {Integer.toString(targetTimeInMinutes)};
        cur = ds.execQuery(R.raw.loadnexttime, params);
        if (cur != null) {
            try {
                if (cur.getCount() > 0) {
                    cur.moveToNext();
                    // An empty result and a null TriggerTime both leave nextTime null, and either
                    // one triggers the fallback query below.
                    if (cur.isNull(cur.getColumnIndex("TriggerTime"))) {
                        nextTime = null;
                    } else {
                        nextTime = cur.getInt(cur.getColumnIndex("TriggerTime"));
                    }
                }
            } finally {
                cur.close();
            }
        }

        if (nextTime == null) {
            // if next time is null, search from before.
            cur = ds.execQuery(R.raw.loadprevtime, params);
            if (cur != null) {
                try {
                    if (cur.getCount() > 0) {
                        cur.moveToNext();
                        if (cur.isNull(cur.getColumnIndex("TriggerTime"))) {
                            nextTime = null;
                        } else {
                            // Adds one day, so a value of 480 becomes 1920, which setAlarm turns
                            // into 08:00 tomorrow.
                            nextTime = cur.getInt(cur.getColumnIndex("TriggerTime")) + 24 * 60;
                        }
                    }
                } finally {
                    cur.close();
                }
            }
        }

        return nextTime;
    }

    /**
     * Returns the summaries that the query selects for the date and minute, using the same null
     * and empty rules and the same column mapping as loadAllActiveCareProfileSummary.
     */
    public ArrayList<CareProfileSummary> findProfileSummaryByTime(Date activeDate, int timeInMinutes) {
        ArrayList<CareProfileSummary> list = null;
        String s = DataStorageService.toDbString(activeDate);

        // The query takes the date string twice and then the minute twice, in that order.
        Cursor cur = ds.execQuery(R.raw.loadprofilesummarybytime, new String[]{s, s, Integer.toString(timeInMinutes), Integer.toString(timeInMinutes)});
        if (cur != null) {
            try {
                list = new ArrayList<CareProfileSummary>(cur.getCount());
                for (int i = 0; i < cur.getCount(); i++) {
                    cur.moveToNext();

                    CareProfileSummary profile = new CareProfileSummary(cur.getString(cur.getColumnIndex("ProfileId")));
                    profile.setName(cur.getString(cur.getColumnIndex("Name")));
                    profile.setTimesPerDay(cur.getInt(cur.getColumnIndex("TimesPerDay")));
                    profile.setItemTakenEachTime(cur.getFloat(cur.getColumnIndex("ItemTakenEachTime")));
                    profile.setIconName(cur.getString(cur.getColumnIndex("IconName")));

                    list.add(profile);
                }
            } finally {
                cur.close();
            }
        }
        return list;
    }

    /**
     * Deletes the profile and every row tied to it in one transaction. Any exception rolls the
     * transaction back and is thrown again to the caller.
     */
    public void deleteCareProfile(CareProfileSummary summary) {
        ds.beginTran();
        try {
            String[] filter = {summary.getProfileId()};
            // Times go first because they are found through ProfileSchedule; if the schedule rows
            // were deleted first, the subquery would match nothing and the times would stay
            // behind.
            ds.delete("ProfileScheduleTime", "ProfileScheduleId in (select ProfileScheduleId from ProfileSchedule where ProfileId = ?)", filter);
            ds.delete("ProfileSchedule", "ProfileId = ?", filter);
            ds.delete("ProfilePicture", "ProfileId = ?", filter);
            ds.delete("Profile", "ProfileId = ?", filter);
            ds.commit();
        } catch (Exception ex) {
            ds.rollback();
            throw ex;
        }
    }

    /**
     * Writes in one transaction only the objects that are new or changed, in parent-to-child
     * order: profile, then picture, then schedule, then its times. Returns true if any insert,
     * update or delete was issued. An exception rolls the transaction back and is thrown again.
     */
    public boolean saveCareProfile(CareProfileSummary summary, CareProfile profile) {
        boolean hasChangesSaved = false;
        boolean committed = false;
        ds.beginTran();
        try {
            // A new profile is inserted even when hasChanges would be false; an existing profile
            // with no changes writes nothing.
            if (profile.isNew()) {
                // profile created, insert
                ds.insert("Profile", profile.getContentValues());
                hasChangesSaved = true;
            } else if (profile.hasChanges()) {
                ds.update("Profile", profile.getContentValues(), "ProfileId = ?", new String[]{profile.getProfileId()});
                hasChangesSaved = true;
            }

            // A null picture or schedule is skipped; nothing is deleted for it.
            if (profile.picture != null) {
                if (profile.picture.isNew()) {
                    ds.insert("ProfilePicture", profile.picture.getContentValues());
                    hasChangesSaved = true;
                } else if (profile.picture.hasChanges()) {
                    ds.update("ProfilePicture", profile.picture.getContentValues(), "ProfilePictureId = ?", new String[]{profile.picture.getProfilePictureId()});
                    hasChangesSaved = true;
                }
            }

            if (profile.schedule != null) {
                if (profile.schedule.isNew()) {
                    ds.insert("ProfileSchedule", profile.schedule.getContentValues());
                    hasChangesSaved = true;
                } else if (profile.schedule.hasChanges()) {
                    ds.update("ProfileSchedule", profile.schedule.getContentValues(), "ProfileScheduleId = ?", new String[]{profile.schedule.getProfileScheduleId()});
                    hasChangesSaved = true;
                }

                if (profile.schedule.ScheduledTimes != null) {
                    for (int i = 0; i < profile.schedule.ScheduledTimes.size(); i++) {
                        CareProfileScheduleTime time = profile.schedule.ScheduledTimes.get(i);
                        // A deleted time that was never stored needs no delete, so it is skipped
                        // without a write.
                        if (time.isDeleted()) {
                            if (!time.isNew()) {
                                // remove the stored time that was deleted.
                                ds.delete("ProfileScheduleTime", "ProfileScheduleTimeId = ?", new String[]{time.getProfileScheduleTimeId()});
                                hasChangesSaved = true;
                            }
                        } else if (time.getTriggerTimeExact() != null) {
                            if (time.isNew()) {
                                // we haven't saved this time before.
                                ds.insert("ProfileScheduleTime", time.getContentValues());
                                hasChangesSaved = true;
                            } else if (time.hasChanges()) {
                                ds.update("ProfileScheduleTime", time.getContentValues(), "ProfileScheduleTimeId = ?", new String[]{time.getProfileScheduleTimeId()});
                                hasChangesSaved = true;
                            }
                        }
                    }
                }
            }

            // committed is set only when commit returns, which gates the flag clearing in the
            // finally block.
            ds.commit();
            committed = true;
        } catch (Exception ex) {
            ds.rollback();
            throw ex;
        } finally {
            // clear all the tracking status.
            if (profile != null && committed) {
                // Only after a commit: after a rollback the objects keep their new and changed
                // flags, so a retry writes them again.
                profile.clearTrackingStatusAndRemoveNew();
                if (profile.schedule != null) {
                    profile.schedule.clearTrackingStatusAndRemoveNew();
                    if (profile.schedule.ScheduledTimes != null) {
                        for (int i = 0; i < profile.schedule.ScheduledTimes.size(); i++) {
                            profile.schedule.ScheduledTimes.get(i).clearTrackingStatusAndRemoveNew();
                        }
                    }
                }
                if (profile.picture != null) {
                    profile.picture.clearTrackingStatusAndRemoveNew();
                }

                // update the summary.
                summary.update(profile);
            }
        }

        // False means no write was issued, although the transaction was still opened and
        // committed.
        return hasChangesSaved;
    }

}
