/*
 * Alignment codes and negative size sentinels for table layouts; LEFT equals TOP and BOTTOM equals
 * RIGHT.
 */
package com.torrelin.griplink.impl.common;

public interface TableLayoutConstants {

	int LEFT = 0, TOP = 0, CENTER = 1, FULL = 2, BOTTOM = 3, RIGHT = 3;
	
	double FILL = -1, PREFERRED = -2, MINIMUM = -3;
	
	int MIN_ALIGN = 0, MAX_ALIGN = 3;
}
