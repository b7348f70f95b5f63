/*
 * Creates the status bar once and returns its panel together with its four labels, which start
 * empty and get their text from other code through the returned holder. The panel is a
 * BorderLayout with the state and value labels flowed left in WEST and the dot and condition
 * labels flowed right in EAST, below a one-pixel top separator line.
 */
package com.torrelin.griplink.impl.toolbar.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Builds the bottom status line: state and first value on the left, condition dot and percentage
 * on the right. The texts are written by UIUpdater.
 */
public class BottomPanelBuilder {

	/**
	 * Public final fields give callers direct access to each label for later updates; the panel is
	 * what gets added to the toolbar.
	 */
	public static class BottomPanelComponents {
		public final JPanel panel;
		public final JLabel statusLabel;
		public final JLabel valueSummaryLabel;
		public final JLabel conditionLabel;
		public final JLabel conditionDotLabel;

		public BottomPanelComponents(JPanel panel, JLabel statusLabel, JLabel valueSummaryLabel,
				JLabel conditionLabel, JLabel conditionDotLabel) {
			this.panel = panel;
			this.statusLabel = statusLabel;
			this.valueSummaryLabel = valueSummaryLabel;
			this.conditionLabel = conditionLabel;
			this.conditionDotLabel = conditionDotLabel;
		}
	}

	public static BottomPanelComponents build(Font uiFont) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, UIConstants.TAB_SEPARATOR_COLOR),
				BorderFactory.createEmptyBorder(4, 8, 4, 8)));

		JLabel statusLabel = new JLabel("");
		JLabel valueSummaryLabel = new JLabel("");
		JLabel conditionLabel = new JLabel("");
		JLabel conditionDotLabel = new JLabel("");
		// The dot stays grey until other code sets a colour that shows the condition.
		conditionDotLabel.setForeground(Color.GRAY);
		// Without a font every label keeps the look-and-feel default, and the dot is not enlarged.
		if (uiFont != null) {
			statusLabel.setFont(uiFont.deriveFont(Font.BOLD));
			valueSummaryLabel.setFont(uiFont);
			conditionLabel.setFont(uiFont);
			// The dot is set 4 points larger than the text, for example 14 becomes 18, so it
			// stands out next to the percentage.
			conditionDotLabel.setFont(uiFont.deriveFont(uiFont.getSize2D() + 4));
		}

		// The 16-pixel horizontal gap separates the state from the value summary.
		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 0));
		left.add(statusLabel);
		left.add(valueSummaryLabel);

		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		right.add(conditionDotLabel);
		right.add(conditionLabel);

		panel.add(left, BorderLayout.WEST);
		panel.add(right, BorderLayout.EAST);
		return new BottomPanelComponents(panel, statusLabel, valueSummaryLabel, conditionLabel, conditionDotLabel);
	}
}
