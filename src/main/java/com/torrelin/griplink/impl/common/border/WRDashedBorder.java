/*
 * Draws a dashed rectangle around a Swing component, using a given Paint, stroke thickness, dash
 * and gap lengths, and round or square dash ends. The constructors fix these values once;
 * paintBorder builds a BasicStroke from them on a copy of the Graphics, and both inset methods
 * reserve the thickness, rounded up, on every side so the component's content stays clear of the
 * line.
 */
package com.torrelin.griplink.impl.common.border;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

public class WRDashedBorder extends AbstractBorder {
     private static final long serialVersionUID = 1L;

    private final Paint paint;
    private final float thickness;         // in px
    private final float dashLength;        // in px
    private final float dashSpacing;       // in px
    private final boolean rounded;         // draw rounded dashes?

    public WRDashedBorder(Paint paint, float thicknessPx, float dashLengthPx, float spacingPx, boolean rounded) {
        // Only paint is checked here; thickness and dash values go straight to BasicStroke, which
        // rejects bad values such as a negative width only when the border is first painted.
        if (paint == null) throw new IllegalArgumentException("paint must not be null");
        this.paint = paint;
        this.thickness = thicknessPx;
        this.dashLength = dashLengthPx;
        this.dashSpacing = spacingPx;
        this.rounded = rounded;
    }

    public WRDashedBorder(Paint paint) {
        this(paint, 1f, 4f, 4f, false); // defaults: 1px thick, 4px on, 4px off, square ends
    }

    public WRDashedBorder(Paint paint, float dashLengthPx, float dashSpacingPx) {
        this(paint, 1f, dashLengthPx, dashSpacingPx, false);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        // Working on a copy keeps the hint, stroke and paint changes away from the caller's
        // Graphics; the finally block disposes of the copy even if drawing throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    rounded ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);

            int cap = rounded ? BasicStroke.CAP_ROUND : BasicStroke.CAP_SQUARE;
            float[] dash = new float[] { dashLength, dashSpacing };
            // A dash phase of 0 starts the pattern at the rectangle's top-left corner; with the
            // defaults it runs 4 px on and 4 px off.
            g2.setStroke(new BasicStroke(thickness, cap, BasicStroke.JOIN_MITER, 10f, dash, 0f));
            g2.setPaint(paint);

            // Inset by half the stroke so the border hugs the edge
            float offset = thickness / 2f;
            // The cast truncates the offset: with thickness 2 on a 100x50 area at 0,0 the
            // rectangle is (1,1,98,48), so the 2 px stroke covers 0 to 100 exactly, while
            // thickness 1 gives an offset of 0.
            g2.drawRect((int)(x + offset), (int)(y + offset), (int)(w - thickness), (int)(h - thickness));
        } finally {
            g2.dispose();
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // Rounding up makes a fractional thickness such as 1.5 reserve 2 px per side.
        int t = (int) Math.ceil(thickness);
        return new Insets(t, t, t, t);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets i) {
        int t = (int) Math.ceil(thickness);
        // Fills the caller's Insets instead of allocating a new one.
        i.top = t; i.left = t; i.bottom = t; i.right = t;
        return i;
    }

    @Override
    public boolean isBorderOpaque() {
        // The gaps between dashes leave pixels unpainted, so Swing must paint whatever lies
        // beneath.
        return false;
    }
}
