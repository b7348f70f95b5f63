/*
 * Draws each preset row with a bold caption on the left and the value text on the right. The
 * selected row gets a darker grey fill, and other rows alternate between light grey and white.
 * PresetLine values fill both columns; any other value shows its toString as the caption and
 * leaves the value column empty.
 */
package com.torrelin.griplink.impl.toolbar.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * Renders preset list entries as two columns: caption (left) and value+unit (right).
 */
public class PresetListRenderer extends JPanel implements ListCellRenderer<Object> {
	private final JLabel lblCaption = new JLabel();
	private final JLabel lblValue = new JLabel();

	public PresetListRenderer() {
		setLayout(new BorderLayout(6, 0));
		lblCaption.setFont(new Font("Arial", Font.BOLD, 14));
		lblValue.setFont(new Font("Arial", Font.PLAIN, 14));
		lblValue.setHorizontalAlignment(SwingConstants.RIGHT);
		lblCaption.setOpaque(false);
		lblValue.setOpaque(false);
		add(lblCaption, BorderLayout.WEST);
		add(lblValue, BorderLayout.EAST);
		setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
		setOpaque(true);
	}

	/**
	 * The same panel is returned for every cell, so each call sets both texts and all colours on
	 * every branch. If one were skipped, the previous row's state would carry over. Even indices
	 * get the 240 grey and odd ones white: rows 0 and 2 are grey, row 1 is white.
	 */
	@Override
	public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		if (value instanceof PresetLine) {
			PresetLine pl = (PresetLine) value;
			lblCaption.setText(pl.caption != null ? pl.caption : "");
			lblValue.setText(pl.valueAndUnit != null ? pl.valueAndUnit : "");
		} else {
			lblCaption.setText(value != null ? value.toString() : "");
			lblValue.setText("");
		}

		if (isSelected) {
			setBackground(new Color(210, 210, 210));
			lblCaption.setForeground(Color.BLACK);
			lblValue.setForeground(Color.BLACK);
		} else {
			if ((index % 2) == 0) {
				setBackground(new Color(240, 240, 240));
				lblCaption.setForeground(Color.DARK_GRAY);
				lblValue.setForeground(Color.DARK_GRAY);
			} else {
				setBackground(Color.WHITE);
				lblCaption.setForeground(Color.DARK_GRAY);
				lblValue.setForeground(Color.DARK_GRAY);
			}
		}

		return this;
	}
}
