package com.torrelin.griplink.impl.style;

/**
 * Style for the smaller CB3 screen (software version 3). Its sizes are about three quarters of
 * V5Style's, in step with the row heights, QR code and logo sizes in LayoutFunctions.
 */
public class V3Style implements Style {

	@Override
	public int getHeaderFontSize(int level) {
		// Level 1 is the section header; each further level is 2 points smaller.
		return Math.max(12, 18 - 2 * (level - 1));
	}

	@Override
	public String version() {
		return "V3";
	}

}
