/*
 * Holds gripper limits read by Gson from JSON in which each limit is a nested {"min","max"}
 * object, and returns each minimum and maximum with fixed fallbacks. Each typed getter first
 * checks the outer range object, then delegates to LimitRangeV2, whose getters supply a second
 * layer of defaults, so these getters never return null. debugInfo and toString build their text
 * from those getters.
 */
package com.torrelin.griplink.impl.toolbar.model;

import com.google.gson.annotations.SerializedName;

/**
 * DTO for gripper limits (V2 nested structure).
 */
public class GripperLimitsV2 {

    @SerializedName("presets")
    public Integer presets;

    @SerializedName("stroke_mm")
    public LimitRangeV2 strokeMm;  // Nested object with min/max

    @SerializedName("force_n")
    public LimitRangeV2 forceN;

    @SerializedName("speed_mms")
    public LimitRangeV2 speedMms;

    @SerializedName("acc_mms2")
    public LimitRangeV2 accMms2;

    // ===== Getters with defaults =====
    public Integer getPresets() {
        // When presets is missing from the JSON the field stays null and callers see 0.
        return presets != null ? presets : 0;
    }

    public void setPresets(Integer presets) {
        this.presets = presets;
    }

    public Double getStrokeMin() {
        return strokeMm != null ? strokeMm.getMin() : 0.0;
    }

    public Double getStrokeMax() {
        // If stroke_mm is absent this returns 90.0, but if stroke_mm is present without "max" the
        // nested default of 100.0 applies instead.
        return strokeMm != null ? strokeMm.getMax() : 90.0;
    }

    public Double getForceMin() {
        // Same two-level rule: an absent force_n gives 10.0, but a force_n without "min" gives
        // 0.0.
        return forceN != null ? forceN.getMin() : 10.0;
    }

    public Double getForceMax() {
        return forceN != null ? forceN.getMax() : 100.0;
    }

    public Double getSpeedMin() {
        return speedMms != null ? speedMms.getMin() : 5.0;
    }

    public Double getSpeedMax() {
        return speedMms != null ? speedMms.getMax() : 250.0;
    }

    public Double getAccMin() {
        return accMms2 != null ? accMms2.getMin() : 100.0;
    }

    public Double getAccMax() {
        return accMms2 != null ? accMms2.getMax() : 1200.0;
    }

    // ===== Debug info =====
    public String debugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("GripperLimits:\n");
        sb.append("  Presets: ").append(getPresets()).append("\n");
        sb.append("  Stroke: ").append(getStrokeMin()).append(" - ").append(getStrokeMax()).append(" mm\n");
        sb.append("  Force: ").append(getForceMin()).append(" - ").append(getForceMax()).append(" N\n");
        sb.append("  Speed: ").append(getSpeedMin()).append(" - ").append(getSpeedMax()).append(" mm/s\n");
        sb.append("  Acceleration: ").append(getAccMin()).append(" - ").append(getAccMax()).append(" mm/s\u00b2\n");
        return sb.toString();
    }

    @Override
    public String toString() {
        // Prints the raw presets field, so a missing value shows as null here while debugInfo
        // shows 0 through getPresets.
        return "GripperLimits{" +
                "presets=" + presets +
                ", stroke=" + getStrokeMin() + "-" + getStrokeMax() +
                ", force=" + getForceMin() + "-" + getForceMax() +
                '}';
    }

    /**
     * Nested range object: {"min": value, "max": value}
     */
    public static class LimitRangeV2 {
        @SerializedName("min")
        public Double min;

        @SerializedName("max")
        public Double max;

        public Double getMin() {
            return min != null ? min : 0.0;
        }

        public Double getMax() {
            return max != null ? max : 100.0;
        }

        @Override
        public String toString() {
            // Uses the raw fields, so missing bounds print as null rather than the getter
            // defaults.
            return min + " - " + max;
        }
    }
}
