/*
 * Lays out the toolbar's top row and returns the panel with the combo and the four buttons, so the
 * caller can wire their actions. The combo's width comes from a fixed prototype label, and the
 * command buttons are sized from the size passed in. Every button is made by one helper so they
 * share font, margins and focus look.
 */
package com.torrelin.griplink.impl.toolbar.ui;

import com.torrelin.griplink.impl.common.WRButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Builds the top row: device combo on the left, ENABLE/DISABLE/HOME and the help button on the
 * right. No listeners are attached here.
 */
public class TopPanelBuilder {

	/**
	 * Holder for the created components; listeners and combo items are added by the caller through
	 * these fields.
	 */
	public static class TopPanelComponents {
		public final JPanel panel;
		public final JComboBox deviceCombo;
		public final JButton enableButton;
		public final JButton disableButton;
		public final JButton homeButton;
		public final JButton infoButton;

		public TopPanelComponents(JPanel panel, JComboBox deviceCombo, JButton enableButton, JButton disableButton,
				JButton homeButton, JButton infoButton) {
			this.panel = panel;
			this.deviceCombo = deviceCombo;
			this.enableButton = enableButton;
			this.disableButton = disableButton;
			this.homeButton = homeButton;
			this.infoButton = infoButton;
		}
	}

	/**
	 * The three command buttons take two thirds of the big action button size.
	 */
	public static TopPanelComponents build(Dimension bigButtonSize, Font uiFont) {
		JPanel panel = new JPanel(new BorderLayout(5, 0));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		JLabel deviceLabel = new JLabel("Device:");
		JComboBox deviceCombo = new JComboBox();
		// The prototype fixes the combo's width to fit labels such as "Port 2: K72-3 - GRIP1"
		// whatever items are present, so the width does not jump when the list is refilled.
		deviceCombo.setPrototypeDisplayValue("Port 00: XXXXXXXXXX - XXXXXXXXXX");
		if (uiFont != null) {
			deviceLabel.setFont(uiFont.deriveFont(Font.BOLD, uiFont.getSize2D() + 1));
			deviceCombo.setFont(uiFont.deriveFont(14f));
		}
		// Only the height is forced to 36; the width from the prototype is kept. This runs after
		// the font is set because the preferred width depends on that font.
		deviceCombo.setPreferredSize(new Dimension(deviceCombo.getPreferredSize().width, 36));
		left.add(deviceLabel);
		left.add(deviceCombo);

		// Integer arithmetic multiplies before dividing, so 150×60 gives 100×40, and a width of
		// 100 would give 66.
		Dimension buttonSize = new Dimension(bigButtonSize.width * 2 / 3, bigButtonSize.height * 2 / 3);
		JButton enableButton = makeButton("ENABLE", buttonSize, uiFont);
		JButton disableButton = makeButton("DISABLE", buttonSize, uiFont);
		JButton homeButton = makeButton("HOME", buttonSize, uiFont);
		// The help button is square, with its side equal to the command button height, e.g. 40×40.
		JButton infoButton = makeButton("?", new Dimension(buttonSize.height, buttonSize.height), uiFont);

		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		right.add(enableButton);
		right.add(disableButton);
		right.add(homeButton);
		right.add(infoButton);

		panel.add(left, BorderLayout.WEST);
		panel.add(right, BorderLayout.EAST);
		return new TopPanelComponents(panel, deviceCombo, enableButton, disableButton, homeButton, infoButton);
	}

	private static JButton makeButton(String text, Dimension size, Font uiFont) {
		// A WRButton is used so these buttons share its painting with the other toolbar buttons.
		JButton b = new WRButton(text);
		if (uiFont != null) {
			b.setFont(uiFont.deriveFont(Font.BOLD));
		}
		b.setFocusPainted(false);
		// Zero margins leave the full preferred size for the bold label text.
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setPreferredSize(size);
		return b;
	}
}
