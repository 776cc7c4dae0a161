/*
 * Holds one trigger time of a schedule as minutes after local midnight, together with a matching
 * UTC minute value and a notification toggle. getContentValues derives the UTC minutes from the
 * local minutes and the schedule's time-zone id when the time is new or its local value has
 * changed. It then returns every column for a new time, or only the changed ones otherwise.
 * compareTo puts live times before deleted ones, then orders by local minutes with null last.
 */
package com.garnorel.wlake.iCare.domain;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class CareProfileScheduleTime extends AbstractPropertyChangeDomain
        implements Comparable<CareProfileScheduleTime>{
    private String profileScheduleTimeId;
    private CareProfileSchedule schedule;

    private Integer triggerTimeExact;
    private Integer triggerTimeUTC;
    private int notificationToggle;

    /**
     * A new time starts with no trigger set and a toggle of 1; the id constructor alone leaves the
     * toggle at 0 until setNotificationToggle is called.
     */
    public CareProfileScheduleTime(CareProfileSchedule schedule) {
        this(schedule, UUID.randomUUID().toString());
        isNew = true;

        triggerTimeExact = null;
        triggerTimeUTC = null;
        notificationToggle = 1;
    }

    public CareProfileScheduleTime(CareProfileSchedule schedule, String id) {
        profileScheduleTimeId = id;

        this.schedule = schedule;
    }

    public String getProfileScheduleTimeId() {
        return profileScheduleTimeId;
    }

    public void setProfileScheduleTimeId(String profileScheduleTimeId) {
        String oldVal = this.profileScheduleTimeId;
        this.profileScheduleTimeId = profileScheduleTimeId;

        pcs.firePropertyChange("profileScheduleTimeId", oldVal, profileScheduleTimeId);
    }

    public Integer getTriggerTimeUTC() {
        return triggerTimeUTC;
    }

    public void setTriggerTimeUTC(Integer time) {
        Integer oldVal = this.triggerTimeUTC;
        this.triggerTimeUTC = time;

        pcs.firePropertyChange("triggerTimeUTC", oldVal, time);
    }

    public Integer getTriggerTimeExact() {
        return triggerTimeExact;
    }

    public void setTriggerTimeExact(Integer time) {
        Integer oldVal = this.triggerTimeExact;
        this.triggerTimeExact = time;

        pcs.firePropertyChange("triggerTimeExact", oldVal, time);
    }

    public int getNotificationToggle() {
        return notificationToggle;
    }

    public void setNotificationToggle(int toggle) {
        int oldVal = this.notificationToggle;
        this.notificationToggle = toggle;

        pcs.firePropertyChange("notificationToggle", oldVal, toggle);
    }

    public ContentValues getContentValues() {
        SimpleDateFormat hourSDF = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        SimpleDateFormat otherSDF = new SimpleDateFormat ("yyyy/MM/dd HH:mm zzz");

        String timezone = schedule.getTimeZone();

        boolean utcProduced = false;
        if(triggerTimeExact != null && timezone != null && (isNew || hasPropertyChanged("triggerTimeExact"))) {
            // utcProduced is set before the try, so if any step throws, triggerTimeUTC keeps its
            // old value and is still written. Without a local time or a zone id, nothing is
            // converted.
            utcProduced = true;

            // Convert the local trigger time (minutes after midnight) into minutes after midnight in UTC
            try
            {
                // For 570 minutes this gives hour 9 and minute 30.
                int hour =(int)Math.floor(triggerTimeExact/60.0f);
                int min = triggerTimeExact%60;

                TimeZone zone = TimeZone.getTimeZone(timezone);
                hourSDF.setTimeZone(zone);
                // The local clock time is read on one fixed reference day, so the zone offset in
                // force on that day is used for every day, whatever daylight-saving rules apply at
                // other dates.
                Date datePart = hourSDF.parse(String.format("2000/8/1 %d:%d", hour, min));

                otherSDF.setTimeZone(zone);

                TimeZone utcZone = TimeZone.getTimeZone("UTC");
                hourSDF.setTimeZone(utcZone);
                otherSDF.setTimeZone(utcZone);

                // The instant is printed in UTC and read back with the UTC pattern, which ignores
                // the trailing zone name, so finalDate is the same instant seen as a UTC wall
                // clock.
                Date finalDate = hourSDF.parse(otherSDF.format(datePart));

                hourSDF = new SimpleDateFormat ("HH:mm");
                hourSDF.setTimeZone(utcZone);

                String hourPart = hourSDF.format(finalDate);
                String[] hms = hourPart.split(":");

                hour = Integer.parseInt(hms[0]);
                min = Integer.parseInt(hms[1]);

                // With a +02:00 offset on the reference day, 570 (09:30) becomes 07:30 and is
                // stored as 450, while 60 (01:00) becomes 23:00 of the day before and is stored as
                // 1380, so the value always lies between 0 and 1439.
                setTriggerTimeUTC(hour*60+min);
            }catch(Exception e){
            }
        }


        ContentValues values = new ContentValues();


        if(isNew)
            values.put("profileScheduleTimeId",profileScheduleTimeId);

        if(isNew || hasPropertyChanged("profileScheduleId"))
            values.put("profileScheduleId",schedule.getProfileScheduleId());

        if(isNew || utcProduced || hasPropertyChanged("triggerTimeUTC"))
            values.put("triggerTimeUTC",triggerTimeUTC);
        if(isNew || hasPropertyChanged("triggerTimeExact"))
            values.put("triggerTimeExact",triggerTimeExact);
        if(isNew || hasPropertyChanged("notificationToggle"))
            values.put("notificationToggle",notificationToggle);

        return values;
    }

    @Override
    public int compareTo(@NonNull CareProfileScheduleTime careProfileScheduleTime) {
        int r = -1;
        // A null argument sorts this object first by returning -1.
        if(careProfileScheduleTime != null) {
            Integer myTime = getTriggerTimeExact();
            Integer otherTime = careProfileScheduleTime.getTriggerTimeExact();

            // Deleted times sort after live ones, whatever their time, as the rows are trimmed from
            // the end.
            if(isDeleted() != careProfileScheduleTime.isDeleted()) {
                r = Boolean.compare(isDeleted(), careProfileScheduleTime.isDeleted());
            } else if(myTime == null && otherTime != null) {
                r = 1;
            } else if(myTime != null && otherTime == null) {
                r = -1;
            } else if(myTime == null && otherTime == null) {
                r = 0;
            } else {
                r = myTime.compareTo(otherTime);
            }
        }
        return r;
    }

}
