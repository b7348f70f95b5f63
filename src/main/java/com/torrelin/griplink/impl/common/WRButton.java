/*
 * Swing button that starts with the WRColors blue background and white text, with helpers to
 * change either color later.
 */
package com.torrelin.griplink.impl.common;

import java.awt.Color;

import javax.swing.JButton;

public class WRButton extends JButton {

	/**
	 * Both constructors set the background without calling setOpaque, unlike setBackgroundColor.
	 */
	public WRButton() {
		super();
		this.setBackground(WRColors.wrblue);
		this.setFontColor(Color.white);
	}

	public WRButton(String text) {
		super(text);
		this.setBackground(WRColors.wrblue);
		this.setFontColor(Color.white);
	}

	public void setBackgroundColor(Color c) {
		this.setBackground(c);
		// Necessary for some UI looks to get proper background
		this.setOpaque(true);
	}

	public void setFontColor(Color c) {
		this.setForeground(c);
	}

	

}
