/*
 * Bold Arial header label sized from the Style's getHeaderFontSize(1) or from an explicit size
 * argument.
 */
package com.torrelin.griplink.impl.common;

import com.torrelin.griplink.impl.style.Style;

import java.awt.Font;

public class WRLabelHeader extends WRLabel {
	
	
	public WRLabelHeader(Style style){
		// The superclass first sets plain Arial at the default size, and the bold font below
		// replaces it.
		super();
		this.setFont(new Font("Arial", Font.BOLD, style.getHeaderFontSize(1)));
	}
	public WRLabelHeader(Style style, String text){
		super(text);
		this.setFont(new Font("Arial", Font.BOLD, style.getHeaderFontSize(1)));

	}
	
	public WRLabelHeader(String text , int fontsize){
		super(text);
		this.setFont(new Font("Arial", Font.BOLD, fontsize));

	}
	

}
