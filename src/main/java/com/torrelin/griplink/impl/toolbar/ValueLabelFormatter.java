package com.torrelin.griplink.impl.toolbar;

/**
 * Unit texts for the toolbar's value labels.
 */
public final class ValueLabelFormatter {

	private ValueLabelFormatter() {
	}

	/**
	 * Speed unit for the PGRIP speed labels: mm/s when the device is reached by its address, a
	 * percentage when it is driven through the robot's Tool-I/O interface.
	 */
	public static String speedUnit(boolean toolIOMode) {
		return toolIOMode ? "%" : "mm/s";
	}
}
