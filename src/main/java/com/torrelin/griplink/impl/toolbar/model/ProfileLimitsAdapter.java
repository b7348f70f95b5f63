/*
 * Reads the grip and release limits of one device profile through a single holder. It takes either
 * a whole profile or just its properties block. When either one is null, each getter returns a new
 * default ParameterRangeV2 instead of throwing. Otherwise it reaches through the section getters
 * of ProfilePropertiesV2, which themselves fill in missing sections.
 */
package com.torrelin.griplink.impl.toolbar.model;

/**
 * Adapter for easy access to profile limit values
 */
public class ProfileLimitsAdapter {
    /**
     * Null when the adapter was built from a null profile, from null properties, or from a profile
     * whose getProperties() gave null; every getter checks for this.
     */
    private final ProfilePropertiesV2 properties;

    public ProfileLimitsAdapter(DeviceProfileV2 profile) {
        this.properties = profile != null ? profile.getProperties() : null;
    }

    public ProfileLimitsAdapter(ProfilePropertiesV2 properties) {
        this.properties = properties;
    }

    // ==================== GRIP PARAMETERS ====================
    public ParameterRangeV2 getGripPosition() {
        // A new default range is built on each call when there are no properties, so two calls do
        // not return the same object.
        return properties != null ? properties.getGrip().getPosMm() : new ParameterRangeV2();
    }

    public ParameterRangeV2 getGripForce() {
        return properties != null ? properties.getGrip().getForceN() : new ParameterRangeV2();
    }

    public ParameterRangeV2 getGripSpeed() {
        return properties != null ? properties.getGrip().getSpeedMms() : new ParameterRangeV2();
    }

    public ParameterRangeV2 getGripAcceleration() {
        return properties != null ? properties.getGrip().getAccMms2() : new ParameterRangeV2();
    }

    // ==================== RELEASE PARAMETERS ====================
    public ParameterRangeV2 getReleasePosition() {
        return properties != null ? properties.getRelease().getPosMm() : new ParameterRangeV2();
    }

    public ParameterRangeV2 getReleaseSpeed() {
        return properties != null ? properties.getRelease().getSpeedMms() : new ParameterRangeV2();
    }

    public ParameterRangeV2 getReleaseAcceleration() {
        return properties != null ? properties.getRelease().getAccMms2() : new ParameterRangeV2();
    }

    @Override
    public String toString() {
        // Lists only the grip and release positions, not the other limits.
        return "ProfileLimitsAdapter{" +
                "gripPos=" + getGripPosition() +
                ", releasePos=" + getReleasePosition() +
                '}';
    }
}
