package com.torrelin.griplink.impl.toolbar.model;

import com.google.gson.annotations.SerializedName;

/**
 * One profile parameter range: {"min", "max", "step", "default"}. Absent keys read like an empty
 * PresetSchemaV2.Properties: min 0, max 100, step 1, default 0. A step of 0 or below means a
 * continuous value.
 */
public class ParameterRangeV2 {

	@SerializedName("min")
	private Double min;

	@SerializedName("max")
	private Double max;

	@SerializedName("step")
	private Double step;

	@SerializedName("default")
	private Double defaultValue;

	public ParameterRangeV2() {
	}

	public double getMin() {
		return min != null ? min : 0.0;
	}

	public double getMax() {
		return max != null ? max : 100.0;
	}

	public double getStep() {
		return step != null ? step : 1.0;
	}

	public double getDefault() {
		return defaultValue != null ? defaultValue : 0.0;
	}

	@Override
	public String toString() {
		return "[" + getMin() + ".." + getMax() + ", step=" + getStep() + ", default=" + getDefault() + "]";
	}
}
