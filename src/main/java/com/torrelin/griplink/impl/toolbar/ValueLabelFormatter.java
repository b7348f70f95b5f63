package com.torrelin.griplink.impl.toolbar;

/**
 * Unit texts for the toolbar's value labels.
 */
public final class ValueLabelFormatter {

	private ValueLabelFormatter() {
	}

	/**
	 * Speed unit for the PGRIP speed labels. The profile gives speeds in mm/s (speed_mms) in both
	 * modes, and the program nodes' Tool-I/O headers read "Speed [mm/s] (tool I/O)", so the unit
	 * is mm/s whether the device is reached by its address or through the Tool-I/O interface.
	 */
	public static String speedUnit(boolean toolIOMode) {
		return "mm/s";
	}
}
