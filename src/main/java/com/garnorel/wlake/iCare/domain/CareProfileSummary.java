/*
 * Holds a display summary of one care profile: its id, name, icon name, amount taken each time and
 * doses per day. It implements Parcelable so it can be passed between Android components. update
 * copies the current values from a CareProfile, and the two parcel methods must write and read the
 * fields in the same order.
 */
package com.garnorel.wlake.iCare.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

/**
 * CareProfileSummary Class serves as a summary view of a Care Profile.
 */
public class CareProfileSummary implements Parcelable {
    private String profileId;
    private String name; //The name of the medication
    private String iconName;
    private float itemTakenEachTime; //The unit of medication taken
    private int timesPerDay; //The number of times taken in a day

    /**
     * Only the id is set; the name and icon name stay null and both dose counts start at zero
     * until update or the setters fill them.
     */
    public CareProfileSummary(String profileId)
    {
        this.profileId = profileId;
        this.itemTakenEachTime = 0.0f;
        this.timesPerDay = 0;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, including timesPerDay
     * before itemTakenEachTime, so any new field must be added at the same position in both
     * methods.
     */
    private CareProfileSummary(Parcel in) {
        this.profileId = in.readString();
        this.name = in.readString();
        this.iconName = in.readString();
        this.timesPerDay = in.readInt();
        this.itemTakenEachTime = in.readFloat();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild summaries and arrays of
     * summaries from a Parcel.
     */
    public static final Creator<CareProfileSummary> CREATOR = new Creator<CareProfileSummary>() {
        @Override
        public CareProfileSummary createFromParcel(Parcel in) {
            return new CareProfileSummary(in);
        }

        @Override
        public CareProfileSummary[] newArray(int size) {
            return new CareProfileSummary[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.profileId);
        parcel.writeString(this.name);
        parcel.writeString(this.iconName);
        parcel.writeInt(this.timesPerDay);
        parcel.writeFloat(this.itemTakenEachTime);

    }

    /**
     * Refreshes everything except profileId from the profile. A missing schedule resets both
     * counts to zero, and a missing picture clears the icon name, so stale values from an earlier
     * profile never remain.
     */
    public void update(CareProfile profile) {
        this.name = profile.getName();
        if (profile.schedule != null) {
            this.itemTakenEachTime = profile.schedule.getItemTakenEachTime();
            this.timesPerDay = profile.schedule.getTimesPerDay();
        } else {
            this.itemTakenEachTime = 0.0f;
            this.timesPerDay = 0;
        }

        if (profile.picture != null) {
            this.iconName = profile.picture.getIconName();
        } else {
            this.iconName = null;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String name) {
        this.iconName = name;
    }

    public float getItemTakenEachTime() {
        return itemTakenEachTime;
    }

    public void setItemTakenEachTime(float itemTakenEachTime) {
        this.itemTakenEachTime = itemTakenEachTime;
    }

    public int getTimesPerDay() {
        return timesPerDay;
    }

    public void setTimesPerDay(int timesPerDay) {
        this.timesPerDay = timesPerDay;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    /**
     * Keeps at most one fractional digit and drops a trailing zero, so 2.0f gives "2" and 0.5f
     * gives "0.5".
     */
    public String getItemTakenEachTimeString() {
        return new DecimalFormat("#.#").format(this.itemTakenEachTime);
    }
}
