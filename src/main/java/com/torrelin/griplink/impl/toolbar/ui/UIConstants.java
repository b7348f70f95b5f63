package com.torrelin.griplink.impl.toolbar.ui;

import com.torrelin.griplink.impl.common.WRColors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * Shared sizes and colours of the toolbar panels.
 */
public final class UIConstants {

	private UIConstants() {
	}

	/** Size of the big GRIP/RELEASE buttons in the right column. */
	public static final Dimension BIG_ACTION_BUTTON_SIZE = new Dimension(150, 60);

	public static final Color UR_BLUE = WRColors.wrblue;
	public static final Color UR_GREY = new Color(200, 200, 200);
	public static final Color TAB_DISABLED_BG = new Color(240, 240, 240);
	public static final Color TAB_DISABLED_FG = new Color(210, 210, 210);
	public static final Color TAB_SEPARATOR_COLOR = WRColors.wrblue;
	public static final Color COLOR_WHITE = Color.WHITE;
	public static final Color COLOR_BLACK = Color.BLACK;

	/** Insets of the parameter blocks after the first one. */
	public static final Insets PARAM_LINE_INSETS = new Insets(6, 8, 2, 8);
}
