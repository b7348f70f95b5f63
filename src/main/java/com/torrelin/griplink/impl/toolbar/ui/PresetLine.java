package com.torrelin.griplink.impl.toolbar.ui;

/**
 * Simple model for a two-column preset item: caption and value+unit.
 */
public class PresetLine {
	public final String caption;
	public final String valueAndUnit;

	public PresetLine(String caption, String valueAndUnit) {
		this.caption = caption;
		this.valueAndUnit = valueAndUnit;
	}

	@Override
	public String toString() {
		// Null fields print as "null" here. PresetListRenderer shows them as empty instead.
		return caption + ": " + valueAndUnit;
	}
}
