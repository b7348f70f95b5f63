package com.torrelin.griplink.impl.toolbar.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Touch-sized slider look: a round blue thumb and a thick track, both scaled by a factor. Only
 * horizontal sliders are used in the toolbar.
 */
public class WRSizingSliderUI extends BasicSliderUI {

	private static final int BASE_THUMB = 8;
	private static final int BASE_TRACK = 2;
	private static final Color TRACK_COLOR = new Color(200, 200, 200);
	private static final Color DISABLED_COLOR = new Color(170, 170, 170);

	private final int thumbSize;
	private final int trackThickness;

	public WRSizingSliderUI(JSlider slider, float factor) {
		super(slider);
		this.thumbSize = Math.round(BASE_THUMB * factor);
		this.trackThickness = Math.max(1, Math.round(BASE_TRACK * factor));
	}

	@Override
	protected Dimension getThumbSize() {
		return new Dimension(thumbSize, thumbSize);
	}

	@Override
	public void paintTrack(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle t = trackRect;
		int y = t.y + (t.height - trackThickness) / 2;
		g2.setColor(TRACK_COLOR);
		g2.fillRoundRect(t.x, y, t.width, trackThickness, trackThickness, trackThickness);
		// The part left of the thumb is filled in the thumb colour.
		g2.setColor(slider.isEnabled() ? UIConstants.UR_BLUE : DISABLED_COLOR);
		int filled = thumbRect.x + thumbRect.width / 2 - t.x;
		g2.fillRoundRect(t.x, y, Math.max(0, filled), trackThickness, trackThickness, trackThickness);
		g2.dispose();
	}

	@Override
	public void paintThumb(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle r = thumbRect;
		int d = Math.min(r.width, r.height);
		g2.setColor(slider.isEnabled() ? UIConstants.UR_BLUE : DISABLED_COLOR);
		g2.fillOval(r.x + (r.width - d) / 2, r.y + (r.height - d) / 2, d, d);
		g2.dispose();
	}

	@Override
	public void paintFocus(Graphics g) {
		// No focus ring on a touch screen.
	}
}
