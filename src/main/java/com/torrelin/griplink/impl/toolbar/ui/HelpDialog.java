/*
 * Shows a fixed, modal information box with a short guide to the toolbar's controls. The class has
 * only static members and a private constructor, so it is never instantiated.
 */
package com.torrelin.griplink.impl.toolbar.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Short help for the toolbar, shown by its "?" button.
 */
public final class HelpDialog {

	private static final String TITLE = "GRIPLINK Toolbar";

	/**
	 * HTML lets Swing wrap the text at the 380px body width and render the bold and italic
	 * headings.
	 */
	private static final String TEXT = "<html><body style='width: 380px'>"
			+ "<p><b>Device:</b> choose the gripper port to control.</p>"
			+ "<p><b>ENABLE / DISABLE / HOME:</b> enable or disable the gripper, or run its homing.</p>"
			+ "<p><b>IGRIP:</b> GRIP and RELEASE use the preset selected in the list.</p>"
			+ "<p><b>PGRIP:</b> GRIP and RELEASE use the position, force and speed set with the sliders. "
			+ "With <i>auto</i> checked the speed is not set by hand.</p>"
			+ "<p><b>VALUE:</b> live values reported by the gripper.</p>"
			+ "<p>The bottom line shows the gripper state, its first value and its condition.</p>"
			+ "</body></html>";

	private HelpDialog() {
	}

	public static void show(Component parent) {
		// The call blocks until the user closes the box; with a null parent the box is placed
		// without a parent window.
		JOptionPane.showMessageDialog(parent, TEXT, TITLE, JOptionPane.INFORMATION_MESSAGE);
	}
}
