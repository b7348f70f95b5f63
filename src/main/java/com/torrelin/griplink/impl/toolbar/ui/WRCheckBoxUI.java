/*
 * Replaces the default check box icon with a 22-pixel square drawn in code: a white fill, a
 * 2-pixel border in UR_BLUE (grey when disabled) and, when selected, a tick of two rounded
 * strokes. A single icon is shared by all check boxes that use this UI instance, and it reads the
 * enabled and selected state from the component each time it paints.
 */
package com.torrelin.griplink.impl.toolbar.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.plaf.basic.BasicCheckBoxUI;

/**
 * Check box with a larger, touch-sized box in the WR blue.
 */
public class WRCheckBoxUI extends BasicCheckBoxUI {

	private static final int BOX = 22;

	private final Icon icon = new BoxIcon();

	@Override
	public Icon getDefaultIcon() {
		return icon;
	}

	private static final class BoxIcon implements Icon {
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			AbstractButton b = (AbstractButton) c;
			// Drawing on a copy keeps the hint and stroke changes out of the caller's Graphics;
			// dispose releases the copy.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Color color = b.isEnabled() ? UIConstants.UR_BLUE : Color.GRAY;
			g2.setColor(Color.WHITE);
			g2.fillRect(x, y, BOX - 1, BOX - 1);
			g2.setColor(color);
			g2.setStroke(new BasicStroke(2f));
			// The 2-pixel stroke centred one pixel inside keeps the border within the 22-pixel
			// square.
			g2.drawRect(x + 1, y + 1, BOX - 3, BOX - 3);
			if (b.isSelected()) {
				g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				// With BOX 22 the tick runs from (5,11) down to (10,16), then up to (17,5),
				// relative to x and y.
				g2.drawLine(x + 5, y + BOX / 2, x + BOX / 2 - 1, y + BOX - 6);
				g2.drawLine(x + BOX / 2 - 1, y + BOX - 6, x + BOX - 5, y + 5);
			}
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return BOX;
		}

		@Override
		public int getIconHeight() {
			return BOX;
		}
	}
}
