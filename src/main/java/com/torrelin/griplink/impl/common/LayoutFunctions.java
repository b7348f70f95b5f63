package com.torrelin.griplink.impl.common;

import com.torrelin.griplink.impl.style.Style;

import java.awt.Font;

import javax.swing.JLabel;

public class LayoutFunctions {
	
	/**
	 * Set font size for the text of label.
	 */
	static final public void setFontSize(JLabel lblLabel, int size) {
		// This replaces the style with PLAIN, dropping any bold or italic already set. Call
		// setBold or setItalic after this, not before.
		lblLabel.setFont(new Font(lblLabel.getFont().getName(), Font.PLAIN, size));
	}
	
	
	/**
	 * Set bold font for the text of label.
	 */
	static final public void setBold(JLabel lblLabel) {
		Font f = lblLabel.getFont();
		// OR-ing keeps the existing styles, and deriveFont(int) changes only the style, keeping
		// the family and size.
		lblLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
	}

	
	/**
	 * Set italic font for the text of label.
	 */
	static final public void setItalic(JLabel lblLabel) {
		Font f = lblLabel.getFont();
		lblLabel.setFont(f.deriveFont(f.getStyle() | Font.ITALIC));
	}
	
	
	/**
	 * Add style to the font of the text of label.
	 */
	static final public void addStyle(JLabel lblLabel, int style) {
		Font f = lblLabel.getFont();
		lblLabel.setFont(f.deriveFont(f.getStyle() | style));
	}
	
	
	/**
	 * Remove style from the font of the text of label.
	 */
	static final public void removeStyle(JLabel lblLabel, int style) {
		Font f = lblLabel.getFont();
		// Clears only the given bits. For example, BOLD|ITALIC (3) with style BOLD (1) gives 3 &
		// ~1 = 2, which is ITALIC.
		lblLabel.setFont(f.deriveFont(f.getStyle() & ~style));
	}
	
	
	
	/**
	 * Calculate the height of table row for table header.
	 * 
	 * @param style - style interface
	 * 
	 * @return	number of pixels
	 */
	static public int tableHeaderRowHeight(Style style)
	{
		// Only the exact string "V3" selects the smaller value. Every other version gets the
		// larger one, and the methods below follow the same rule.
		return (style.version().equals("V3")) ? 30 : 42;
	}
	
	/**
	 * Calculate width of the first column of the Script Action table.
	 * 
	 * @param style - style interface
	 * 
	 * @return	double with percentage values (0.3 means 30%)
	 */
	static public double actionTableFirstColWidth(Style style)
	{
		// A fraction of the table width, not pixels.
		return (style.version().equals("V3")) ? 0.4 : 0.3;
	}
	
	
	/**
	 * Calculate the size of the QR code depending on the style version.
	 * 
	 * @param style - style interface
	 * 
	 * @return	integer with height/width values
	 */
	static public int qrCodeSize(Style style)
	{
		return (style.version().equals("V3")) ? 180 : 300;
	}
	
	
	/**
	 * Calculate the padding of the right column of the about panel.
	 * This needs to separate QR code from labels.
	 * 
	 * @param style - style interface
	 * 
	 * @return	padding number
	 */
	static public int aboutRightColPadding(Style style)
	{
		return (style.version().equals("V3")) ? 8 : 24;
	}
	
	
	/**
	 * Calculate the width of About panel logo 
	 * 
	 * @param style - style interface
	 * 
	 * @return	number of pixels
	 */
	static public int logoWidth(Style style)
	{
		// Width and height keep nearly the same aspect ratio: 261/53 ≈ 4.92 and 394/80 ≈ 4.93.
		// Change both together, or the logo is distorted.
		return (style.version().equals("V3")) ? 261 : 394; 
	}
	
	
	/**
	 * Calculate the height of About panel logo 
	 * 
	 * @param style - style interface
	 * 
	 * @return	number of pixels
	 */
	static public int logoHeight(Style style)
	{
		return (style.version().equals("V3")) ? 53 : 80; 
	}
}
