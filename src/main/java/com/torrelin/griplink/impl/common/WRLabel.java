/*
 * JLabel that switches its font to plain Arial, keeping the look-and-feel's default size or using
 * a given size, with helpers to set colors.
 */
package com.torrelin.griplink.impl.common;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

public class WRLabel extends JLabel {

	/**
	 * Reads the size from the font the superclass constructor installed, so only the family and
	 * style change.
	 */
	public WRLabel() {
		super();
		this.setFont(new Font("Arial", Font.PLAIN, this.getFont().getSize()));
	}

	public WRLabel(int size) {
		super();
		this.setFont(new Font("Arial", Font.PLAIN, size));
	}

	public WRLabel(String text) {
		super(text);
		this.setFont(new Font("Arial", Font.PLAIN, this.getFont().getSize()));
	}

	public WRLabel(String text, int size) {
		super(text);
		this.setFont(new Font("Arial", Font.PLAIN, size));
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
