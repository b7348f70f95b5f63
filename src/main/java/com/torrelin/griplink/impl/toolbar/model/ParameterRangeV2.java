package com.torrelin.griplink.impl.toolbar.model;

/**
 * One profile parameter range: {"min", "max", "step", "default"}, read like the numeric part of a
 * preset parameter's properties (absent keys: min 0, max 100, step 1, default 0). A step of 0 or
 * below means a continuous value.
 */
public class ParameterRangeV2 extends PresetSchemaV2.Properties {

	public double getDefault() {
		return getDefaultValue();
	}
}
