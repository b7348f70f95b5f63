/*
 * Holds the grip section of a profile as four Gson-mapped ranges under the keys pos_mm, force_n,
 * speed_mms and acc_mms2. Each getter hands back the parsed range, so callers never need a null
 * check. A change made to a default object returned for an absent key is not kept, because the
 * field stays null.
 */
package com.torrelin.griplink.impl.toolbar.model;

import com.google.gson.annotations.SerializedName;

/**
 * Grip Parameters Section - nested within ProfileProperties
 */
public class GripParametersV2 {
	@SerializedName("pos_mm")
	public ParameterRangeV2 posMm;

	@SerializedName("force_n")
	public ParameterRangeV2 forceN;

	@SerializedName("speed_mms")
	public ParameterRangeV2 speedMms;

	@SerializedName("acc_mms2")
	public ParameterRangeV2 accMms2;

	// An absent range gives a new empty object on each call, as in ReleaseParametersV2.
	public ParameterRangeV2 getPosMm() {
		return posMm != null ? posMm : new ParameterRangeV2();
	}

	public ParameterRangeV2 getForceN() {
		return forceN != null ? forceN : new ParameterRangeV2();
	}

	public ParameterRangeV2 getSpeedMms() {
		return speedMms != null ? speedMms : new ParameterRangeV2();
	}

	public ParameterRangeV2 getAccMms2() {
		return accMms2 != null ? accMms2 : new ParameterRangeV2();
	}

	/**
	 * Prints the raw fields, so an absent range shows as null here rather than as the empty range
	 * the getters return.
	 */
	@Override
	public String toString() {
		return "GripParameters{" +
				"pos=" + posMm +
				", force=" + forceN +
				", speed=" + speedMms +
				", acc=" + accMms2 +
				'}';
	}
}
