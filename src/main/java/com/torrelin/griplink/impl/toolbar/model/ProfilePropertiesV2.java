/*
 * Groups the grip and release sections of a profile's properties as Gson parses them. Its getters
 * put a new empty section in place of a missing one, so callers can chain calls into either
 * section.
 */
package com.torrelin.griplink.impl.toolbar.model;

import com.google.gson.annotations.SerializedName;

/**
 * Profile properties sections - Grip and Release
 */
public class ProfilePropertiesV2 {
    @SerializedName("grip")
    public GripParametersV2 grip;

    @SerializedName("release")
    public ReleaseParametersV2 release;

    public GripParametersV2 getGrip() {
        // The substitute section is not stored, so a later call builds another one.
        return grip != null ? grip : new GripParametersV2();
    }

    public ReleaseParametersV2 getRelease() {
        return release != null ? release : new ReleaseParametersV2();
    }

    @Override
    public String toString() {
        // Uses the raw fields, so a missing section prints as null.
        return "ProfileProperties{" +
                "grip=" + grip +
                ", release=" + release +
                '}';
    }
}
