/*
 * Holds the position, speed and acceleration limits for release, parsed by Gson from pos_mm,
 * speed_mms and acc_mms2. Any of the three may be absent from the JSON; its getter then returns a
 * new default range.
 */
package com.torrelin.griplink.impl.toolbar.model;

import com.google.gson.annotations.SerializedName;

/**
 * Release Parameters Section - nested within ProfileProperties
 */
public class ReleaseParametersV2 {
    @SerializedName("pos_mm")
    public ParameterRangeV2 posMm;

    @SerializedName("speed_mms")
    public ParameterRangeV2 speedMms;

    @SerializedName("acc_mms2")
    public ParameterRangeV2 accMms2;


    public ParameterRangeV2 getPosMm() {
        // The fallback is built fresh on each call and never stored, so edits to it do not
        // persist.
        return posMm != null ? posMm : new ParameterRangeV2();
    }

    public ParameterRangeV2 getSpeedMms() {
        return speedMms != null ? speedMms : new ParameterRangeV2();
    }

    public ParameterRangeV2 getAccMms2() {
        return accMms2 != null ? accMms2 : new ParameterRangeV2();
    }

    @Override
    public String toString() {
        // Reads the raw fields, so an absent range prints as null.
        return "ReleaseParameters{" +
                "pos=" + posMm +
                ", speed=" + speedMms +
                ", acc=" + accMms2 +
                '}';
    }
}
