/*
 * Shared color constants: a primary blue and a darker secondary blue.
 */
package com.torrelin.griplink.impl.common;

import java.awt.Color;

public class WRColors {

	public static final Color wrblue = new Color(0, 124, 191);
	public static final Color wrblueSecondary = new Color(0, 101, 158);
}
