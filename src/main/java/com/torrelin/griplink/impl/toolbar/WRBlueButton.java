package com.torrelin.griplink.impl.toolbar;

import com.torrelin.griplink.impl.common.WRButton;
import com.torrelin.griplink.impl.common.WRColors;

/**
 * Big blue toolbar action button (GRIP/RELEASE): a WRButton with white bold text on wrblue.
 */
public class WRBlueButton extends WRButton {

	public WRBlueButton(String text) {
		super(text);
		setBackgroundColor(WRColors.wrblue);
		setFocusPainted(false);
		setFont(getFont().deriveFont(java.awt.Font.BOLD, 16f));
	}
}
