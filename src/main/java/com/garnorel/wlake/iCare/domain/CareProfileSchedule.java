/*
 * Holds a schedule for one care profile: an amount per time, times per day, a date range and a
 * time-zone id, plus a list of trigger times. Each date is held twice, as the local value and as
 * midnight UTC of the UTC calendar day that the local value falls on. The constructor derives the
 * UTC pair, and getContentValues derives it again whenever the schedule is new or a local date has
 * changed. getContentValues then returns every column for a new schedule, or only the changed ones
 * for an existing schedule.
 */
package com.garnorel.wlake.iCare.domain;

import android.content.ContentValues;

import com.garnorel.wlake.iCare.db.DataStorageService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class CareProfileSchedule extends AbstractPropertyChangeDomain {
    private String profileScheduleId;
    private CareProfile profile;
    private String timeZone;

    private float itemTakenEachTime;
    private int timesPerDay;

    private Date startDateExact;
    private Date endDateExact;

    private Date startDateUTC;
    private Date endDateUTC;

    /**
     * Trigger times for this schedule; CareProfile.beginEdit and stopEdit walk this list to switch
     * their change capture on and off.
     */
    public ArrayList<CareProfileScheduleTime> ScheduledTimes;



    public CareProfileSchedule(CareProfile profile) {
        this(profile, UUID.randomUUID().toString());

        isNew = true;
    }

    public CareProfileSchedule(CareProfile profile, String id) {
        profileScheduleId = id;

        // The 3 is only an initial capacity; the list starts empty.
        ScheduledTimes = new ArrayList<>(3);

        this.profile = profile;

        // The default range is local midnight on a far-past day and a far-future day, read in the
        // device's default zone, whose id is also stored.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        try {
            simpleDateFormat.setTimeZone(TimeZone.getDefault());

            endDateExact = simpleDateFormat.parse("3000/12/31");
            startDateExact = simpleDateFormat.parse("1990/1/1");

            timeZone = TimeZone.getDefault().getID();

            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Formatting in UTC and parsing back in UTC truncates to midnight UTC of the instant's
            // UTC date. In a UTC+9 zone, local midnight is 15:00 UTC of the day before, so the UTC
            // date is one day earlier, while zones west of UTC keep the same date.
            endDateUTC = simpleDateFormat.parse(simpleDateFormat.format(endDateExact));
            startDateUTC = simpleDateFormat.parse(simpleDateFormat.format(startDateExact));
        }catch(ParseException e){
            ;
        }
    }

    public String getProfileScheduleId() {
        return profileScheduleId;
    }

    public void setProfileScheduleId(String profileScheduleId) {
        String oldVal = this.profileScheduleId;
        this.profileScheduleId = profileScheduleId;

        pcs.firePropertyChange("profileScheduleId", oldVal, profileScheduleId);
    }

    public float getItemTakenEachTime() {
        return itemTakenEachTime;
    }

    public void setItemTakenEachTime(float item) {
        float oldVal = this.itemTakenEachTime;
        this.itemTakenEachTime = item;

        pcs.firePropertyChange("itemTakenEachTime", oldVal, item);
    }

    public int getTimesPerDay() {
        return timesPerDay;
    }

    public void setTimesPerDay(int item) {
        int oldVal = this.timesPerDay;
        this.timesPerDay = item;

        pcs.firePropertyChange("timesPerDay", oldVal, item);
    }

    public Date getStartDateUTC() {
        return startDateUTC;
    }

    public void setStartDateUTC(Date date) {
        Date oldVal = this.startDateUTC;
        this.startDateUTC = date;

        pcs.firePropertyChange("startDateUTC", oldVal, date);
    }

    public Date getEndDateUTC() {
        return endDateUTC;
    }

    public void setEndDateUTC(Date date) {
        Date oldVal = this.endDateUTC;
        this.endDateUTC = date;

        pcs.firePropertyChange("endDateUTC", oldVal, date);
    }

    public Date getStartDateExact() {
        return startDateExact;
    }

    public void setStartDateExact(Date date) {
        Date oldVal = this.startDateExact;
        this.startDateExact = date;

        pcs.firePropertyChange("startDateExact", oldVal, date);
    }

    public Date getEndDateExact() {
        return endDateExact;
    }

    public void setEndDateExact(Date date) {
        Date oldVal = this.endDateExact;
        this.endDateExact = date;

        pcs.firePropertyChange("endDateExact", oldVal, date);
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        String oldVal = this.timeZone;
        this.timeZone = timeZone;

        pcs.firePropertyChange("timeZone", oldVal, timeZone);
    }

    public ContentValues getContentValues() {
        boolean calculatedUTC = false;
        // Recomputing here keeps the UTC pair in step with the local dates just before they are
        // written.
        if((isNew() || hasPropertyChanged("startDateExact")|| hasPropertyChanged("endDateExact"))) {

            SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
            try
            {
                // Uses the same UTC round trip as the constructor; the setters fire events, so
                // while capture is on the UTC names also enter the tracked set.
                sf.setTimeZone(TimeZone.getTimeZone("UTC"));

                setEndDateUTC(sf.parse(sf.format(endDateExact)));
                setStartDateUTC(sf.parse(sf.format(startDateExact)));

                // This is set only if both conversions succeed, and it forces both UTC columns
                // into the result even when capture is off.
                calculatedUTC = true;
            }catch(ParseException e)
            {
                ;
            }
        }

        ContentValues values = new ContentValues();

        if(isNew) {
            values.put("profileScheduleId", profileScheduleId);
        }

        if(isNew || hasPropertyChanged("profileId")) {
            values.put("profileId", profile.getProfileId());
        }

        if(isNew || hasPropertyChanged("itemTakenEachTime")) {
            values.put("itemTakenEachTime", itemTakenEachTime);
        }

        if(isNew || hasPropertyChanged("timesPerDay")) {
            values.put("timesPerDay", timesPerDay);
        }

        if(isNew || hasPropertyChanged("startDateExact")) {
            // Dates are stored as text in the device's default zone through toDbString.
            values.put("startDateExact", DataStorageService.toDbString(startDateExact));
        }

        if(isNew || hasPropertyChanged("endDateExact")) {
            values.put("endDateExact", DataStorageService.toDbString(endDateExact));
        }

        if(isNew || calculatedUTC || hasPropertyChanged("startDateUTC")) {
            values.put("startDateUTC", DataStorageService.toDbString(startDateUTC));
        }

        if(isNew || calculatedUTC || hasPropertyChanged("endDateUTC")) {
            values.put("endDateUTC", DataStorageService.toDbString(endDateUTC));
        }

        if(isNew || hasPropertyChanged("timeZone")) {
            // The zone id is the one captured at construction or set later; nothing here refreshes
            // it when the device zone changes.
            values.put("timeZone", timeZone);
        }
        return values;
    }

}
