/*
 * Holds the icon name and raw picture bytes for one care profile and builds the column values to
 * store them. A new picture writes every column, while an existing one writes only the columns
 * whose names are in the tracked-change set. The profileId column is read from the owning profile,
 * which must not be null when that column is written.
 */
package com.garnorel.wlake.iCare.domain;

import android.content.ContentValues;

import java.util.UUID;

public class CareProfilePicture extends AbstractPropertyChangeDomain {
    private String profilePictureId;
    private CareProfile profile;

    private String iconName;
    private byte[] picture;

    public CareProfilePicture(CareProfile profile) {
        // A random UUID plus isNew makes getContentValues emit the id and all other columns.
        this(profile, UUID.randomUUID().toString());
        isNew = true;
    }

    public CareProfilePicture(CareProfile profile, String id) {
        profilePictureId = id;

        this.profile = profile;
    }

    public String getProfilePictureId() {
        return profilePictureId;
    }

    public void setProfilePictureId(String profilePictureId) {
        String oldVal = this.profilePictureId;
        this.profilePictureId = profilePictureId;

        pcs.firePropertyChange("profilePictureId", oldVal, profilePictureId);
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        String oldVal = this.iconName;
        this.iconName = iconName;

        pcs.firePropertyChange("iconName", oldVal, iconName);
    }

    public byte[] getPicture() {
        return picture;
    }

    public void setPicture(byte[] picture) {
        byte[] oldVal = this.picture;
        this.picture = picture;

        pcs.firePropertyChange("picture", oldVal, picture);
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        if(isNew )
            values.put("ProfilePictureId",profilePictureId);

        if(isNew || hasPropertyChanged("profileId"))
            values.put("profileId",profile.getProfileId());

        if(isNew || hasPropertyChanged("iconName"))
            values.put("iconName",iconName);

        // Assigning a different array, even one with the same bytes, counts as a change and
        // rewrites the blob.
        if(isNew || hasPropertyChanged("picture"))
            values.put("picture",picture);

        return values;
    }

}
