/*
 * Holds one care profile's id and name and links to its schedule and picture. getContentValues
 * returns the columns to write: every column when the profile is new, and otherwise only a tracked
 * name change. beginEdit and stopEdit turn change capture on or off together for the profile, its
 * schedule, each of the schedule's times and the picture, so setters called outside that window
 * are not recorded.
 */
package com.garnorel.wlake.iCare.domain;

import android.content.ContentValues;

import java.util.UUID;

public class CareProfile extends AbstractPropertyChangeDomain {
    private String profileId;
    private String name;

    public CareProfileSchedule schedule;
    public CareProfilePicture picture;

    public CareProfile() {
        // A new profile gets a random UUID and is marked new, so all its columns are written.
        this(UUID.randomUUID().toString());
        isNew = true;
    }

    public CareProfile(String id) {
        profileId = id;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        String oldVal = this.profileId;
        this.profileId = profileId;

        pcs.firePropertyChange("profileId", oldVal, profileId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldVal = this.name;
        this.name = name;

        pcs.firePropertyChange("name", oldVal, name);
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // The id column is written only for a new row; an existing row's id is never sent as a
        // change.
        if(isNew) {
            values.put("ProfileId", profileId);
        }

        if(isNew || hasPropertyChanged("name")) {
            values.put("name", name);
        }

        return values;
    }

    public void beginEdit() {
        startCaptureChange();

        if(schedule != null) {
            schedule.startCaptureChange();

            if(schedule.ScheduledTimes != null) {
                for (int i = 0; i < schedule.ScheduledTimes.size(); i++) {
                    schedule.ScheduledTimes.get(i).startCaptureChange();
                }
            }
        }

        if(picture != null)
            picture.startCaptureChange();
    }

    public void stopEdit() {
        stopCaptureChange();

        if(schedule != null) {
            schedule.stopCaptureChange();

            if(schedule.ScheduledTimes != null) {
                for (int i = 0; i < schedule.ScheduledTimes.size(); i++) {
                    schedule.ScheduledTimes.get(i).stopCaptureChange();
                }
            }
        }

        if(picture != null)
            picture.stopCaptureChange();
    }


}
