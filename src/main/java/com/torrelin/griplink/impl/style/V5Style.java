package com.torrelin.griplink.impl.style;

/**
 * Style for the larger screen of software version 5 and later.
 */
public class V5Style implements Style {

	@Override
	public int getHeaderFontSize(int level) {
		// Level 1 is the section header; each further level is 2 points smaller.
		return Math.max(14, 24 - 2 * (level - 1));
	}

	@Override
	public String version() {
		return "V5";
	}

}
