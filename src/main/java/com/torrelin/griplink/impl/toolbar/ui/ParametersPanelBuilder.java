/*
 * Builds the gripper parameter panel and returns its live controls in a ParametersPanelComponents
 * holder for the caller to wire. The panel is a white GridBagLayout with three grip blocks
 * (position, force, speed), then a separator between two spacers, then two release blocks
 * (position, speed). build moves one shared GridBagConstraints down the rows. addTwoLineBlock lays
 * out each block as a caption-and-value line above a slider line, with an auto checkbox next to
 * the speed sliders. The two small factories give captions and value boxes fixed sizes so the rows
 * line up.
 */
package com.torrelin.griplink.impl.toolbar.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

public class ParametersPanelBuilder {
    /**
     * Every caption gets this width, so the value boxes that follow in each line start at the same
     * x.
     */
    private static final int LABEL_W = 120;
    private static final int VALUE_W = 90;
    private static final int LINE_H = 22;
    private static final int SLIDER_H = 42;

    /**
     * The *Label fields hold the number labels inside the value boxes, not the captions. The
     * *SpeedValueLine fields hold the whole number-plus-unit box of each speed row.
     */
    public static class ParametersPanelComponents {
        public final JPanel panel;
        public final JLabel gripTitle;
        public final JLabel relTitle;
        public final JPanel gripSpeedValueLine;
        public final JPanel relSpeedValueLine;
        public final JSeparator separator;
        public final JSlider gripPositionSlider;
        public final JLabel gripPositionLabel;
        public final JSlider gripForceSlider;
        public final JLabel gripForceLabel;
        public final JSlider gripSpeedSlider;
        public final JLabel gripSpeedLabel;
        public final JCheckBox gripAutoCheckbox;
        public final JLabel gripSpeedUnit;
        public final JSlider relPositionSlider;
        public final JLabel relPositionLabel;
        public final JSlider relSpeedSlider;
        public final JLabel relSpeedLabel;
        public final JCheckBox relAutoCheckbox;
        public final JLabel relSpeedUnit;

        /**
         * Arguments are stored by position, so build must pass them in exactly this order.
         * Swapping two JLabels or two JSliders would still compile but would cross-wire the
         * controls.
         */
        public ParametersPanelComponents(JPanel panel, JLabel gripTitle, JLabel relTitle,
                JPanel gripSpeedValueLine, JPanel relSpeedValueLine, JSeparator separator, JSlider gripPositionSlider,
                JLabel gripPositionLabel, JSlider gripForceSlider, JLabel gripForceLabel,
                JSlider gripSpeedSlider, JLabel gripSpeedLabel, JCheckBox gripAutoCheckbox,
                JLabel gripSpeedUnit, JSlider relPositionSlider, JLabel relPositionLabel,
                JSlider relSpeedSlider, JLabel relSpeedLabel, JCheckBox relAutoCheckbox,
                JLabel relSpeedUnit) {
            this.panel = panel;
            this.gripTitle = gripTitle;
            this.relTitle = relTitle;
            this.gripSpeedValueLine = gripSpeedValueLine;
            this.relSpeedValueLine = relSpeedValueLine;
            this.separator = separator;
            this.gripPositionSlider = gripPositionSlider;
            this.gripPositionLabel = gripPositionLabel;
            this.gripForceSlider = gripForceSlider;
            this.gripForceLabel = gripForceLabel;
            this.gripSpeedSlider = gripSpeedSlider;
            this.gripSpeedLabel = gripSpeedLabel;
            this.gripAutoCheckbox = gripAutoCheckbox;
            this.gripSpeedUnit = gripSpeedUnit;
            this.relPositionSlider = relPositionSlider;
            this.relPositionLabel = relPositionLabel;
            this.relSpeedSlider = relSpeedSlider;
            this.relSpeedLabel = relSpeedLabel;
            this.relAutoCheckbox = relAutoCheckbox;
            this.relSpeedUnit = relSpeedUnit;
        }
    }

    private static final Insets LINE_INSETS = UIConstants.PARAM_LINE_INSETS;
    /**
     * The first block has no top gap, so it sits directly under the panel border; later rows use
     * LINE_INSETS.
     */
    private static final Insets FIRST_LINE_INSETS = new Insets(0, 8, 2, 8);

    public static ParametersPanelComponents build(Font uiFont) {
        JPanel root = new JPanel(new GridBagLayout());
        root.setBackground(UIConstants.COLOR_WHITE);
        root.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, UIConstants.TAB_SEPARATOR_COLOR),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Without a font, the root's default font is used, plain and one point larger; a 12pt
        // default gives 13pt.
        if (uiFont == null) {
            uiFont = root.getFont().deriveFont(Font.PLAIN, root.getFont().getSize() + 1f);
        }

        // addTwoLineBlock reads only gridy and insets from g. The gridx, fill and weightx set here
        // matter only for the spacers and separator, which are added with g directly.
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.gridy = 0;
        g.insets = FIRST_LINE_INSETS;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 1.0;

        LabelFactory lf = new LabelFactory(uiFont, LABEL_W, LINE_H);
        ValueBoxFactory vf = new ValueBoxFactory(uiFont, VALUE_W, LINE_H);

        // Section 1: Grip Position
        JLabel gripPosVal = new JLabel("0.00");
        JLabel gripPosUnit = new JLabel("mm");
        JPanel gripPosValueBox = vf.make(gripPosVal, gripPosUnit);

        // Sliders cover the integer range 0 to 10000 and start at 0. Their value labels are
        // separate and start at "0.00".
        JSlider gripPosSlider = createSlider(0, 10000, 0);
        addTwoLineBlock(root, g, lf.make("Grip Position:"), gripPosValueBox, gripPosSlider, null);

        // Section 2: Gripping Force
        g.insets = LINE_INSETS;
        JLabel gripForceVal = new JLabel("0");
        JLabel gripForceUnit = new JLabel("N");
        JPanel gripForceValueBox = vf.make(gripForceVal, gripForceUnit);

        JSlider gripForceSlider = createSlider(0, 10000, 0);
        // Each block uses two grid rows, so gridy steps by 2. Grip blocks take rows 0-1, 2-3 and
        // 4-5; spacer, separator and spacer take rows 6, 7 and 8; release blocks take rows 9-10
        // and 11-12.
        g.gridy += 2;
        addTwoLineBlock(root, g, lf.make("Gripping Force:"), gripForceValueBox, gripForceSlider, null);

        // Section 3: Grip Speed
        JLabel gripSpeedVal = new JLabel("");
        JLabel gripSpeedUnit = new JLabel("mm/s");
        JPanel gripSpeedValueBox = vf.make(gripSpeedVal, gripSpeedUnit);

        JSlider gripSpeedSlider = createSlider(0, 10000, 0);
        JCheckBox gripAuto = new JCheckBox("auto");
        gripAuto.setUI(new WRCheckBoxUI());
        gripAuto.setOpaque(false);
        gripAuto.setFont(uiFont);
        // Auto starts selected and the slider starts disabled. Nothing in this class links the
        // two, so toggling the checkbox does not enable the slider.
        gripAuto.setSelected(true);
        gripSpeedSlider.setEnabled(false);

        g.gridy += 2;
        addTwoLineBlock(root, g, lf.make("Speed:"), gripSpeedValueBox, gripSpeedSlider, gripAuto);

        g.gridy += 2;
        g.gridx = 0;
        g.gridwidth = 3;
        JPanel topSpacer = new JPanel();
        topSpacer.setOpaque(false);
        // The width of 1 is stretched by the horizontal fill from g; the 18px height sets the gap.
        topSpacer.setPreferredSize(new Dimension(1, 18));
        root.add(topSpacer, g);

        g.gridy++;
        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        separator.setForeground(UIConstants.TAB_SEPARATOR_COLOR);
        root.add(separator, g);

        g.gridy++;
        JPanel bottomSpacer = new JPanel();
        bottomSpacer.setOpaque(false);
        bottomSpacer.setPreferredSize(new Dimension(1, 18));
        root.add(bottomSpacer, g);

        g.gridwidth = 1;

        // Section 4: Release Position
        JLabel relPosVal = new JLabel("0.00");
        JLabel relPosUnit = new JLabel("mm");
        JPanel relPosValueBox = vf.make(relPosVal, relPosUnit);

        JSlider relPosSlider = createSlider(0, 10000, 0);
        // This is a single step from row 8 to row 9, because the spacer takes only one row.
        g.gridy++;
        addTwoLineBlock(root, g, lf.make("Release Position:"), relPosValueBox, relPosSlider, null);

        // Section 5: Release Speed
        JLabel relSpeedVal = new JLabel("");
        JLabel relSpeedUnit = new JLabel("mm/s");
        JPanel relSpeedValueBox = vf.make(relSpeedVal, relSpeedUnit);

        JSlider relSpeedSlider = createSlider(0, 10000, 0);
        JCheckBox relAuto = new JCheckBox("auto");
        relAuto.setUI(new WRCheckBoxUI());
        relAuto.setOpaque(false);
        relAuto.setFont(uiFont);
        relAuto.setSelected(true);
        relSpeedSlider.setEnabled(false);

        g.gridy += 2;
        addTwoLineBlock(root, g, lf.make("Speed:"), relSpeedValueBox, relSpeedSlider, relAuto);

        JLabel dummyGripTitle = new JLabel();
        JLabel dummyRelTitle = new JLabel();

        return new ParametersPanelComponents(root, dummyGripTitle, dummyRelTitle, gripSpeedValueBox, relSpeedValueBox,
                separator, gripPosSlider, gripPosVal, gripForceSlider, gripForceVal, gripSpeedSlider, gripSpeedVal,
                gripAuto, gripSpeedUnit, relPosSlider, relPosVal, relSpeedSlider, relSpeedVal, relAuto, relSpeedUnit);
    }

    /**
     * Adds one block as two grid rows starting at base.gridy. The first row holds the caption and
     * value box; the second holds the slider, either across the full width or sharing the row with
     * autoOnSecondLine in column 2.
     */
    private static void addTwoLineBlock(JPanel root, GridBagConstraints base, JComponent labelLeft,
            JPanel valueBoxRight, JSlider slider, JComponent autoOnSecondLine) {
        // Saubere Trennung der Constraints
        GridBagConstraints c = new GridBagConstraints();
        c.insets = base.insets;

        // Zeile 1: Label und Wert links
        c.gridy = base.gridy;
        // FlowLayout keeps the caption and value box at their preferred sizes with a 4px gap,
        // rather than stretching them across the columns.
        JPanel inlinePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        inlinePanel.setOpaque(false);
        inlinePanel.add(labelLeft);
        inlinePanel.add(valueBoxRight);

        c.gridx = 0;
        c.gridwidth = 3;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        root.add(inlinePanel, c);

        // Zeile 2: Slider (nicht fixiert), Auto rechts wenn vorhanden
        c.gridy = base.gridy + 1;
        if (autoOnSecondLine != null) {
            c.gridx = 0;
            c.gridwidth = 2;
            c.weightx = 2.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.CENTER;
            slider.setOpaque(false);
            // With a preferred width of 0, the slider's width comes from the grid's extra space
            // through fill and weightx. The minimum of 40 keeps it visible when the panel is
            // narrow.
            slider.setPreferredSize(new Dimension(0, SLIDER_H));
            slider.setMinimumSize(new Dimension(40, SLIDER_H));
            slider.setMaximumSize(new Dimension(Integer.MAX_VALUE, SLIDER_H));
            root.add(slider, c);

            c.gridx = 2;
            c.gridwidth = 1;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.EAST;
            root.add(autoOnSecondLine, c);
        } else {
            c.gridx = 0;
            c.gridwidth = 3;
            c.weightx = 2.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.CENTER;
            slider.setOpaque(false);
            slider.setPreferredSize(new Dimension(0, SLIDER_H));
            slider.setMinimumSize(new Dimension(40, SLIDER_H));
            slider.setMaximumSize(new Dimension(Integer.MAX_VALUE, SLIDER_H));
            root.add(slider, c);
        }

    }

    private static JSlider createSlider(int min, int max, int value) {
        JSlider s = new JSlider(min, max, value);
        s.setOpaque(false);
        // Non-opaque so the white root background shows through.
        s.setUI(new WRSizingSliderUI(s, 3.0f));
        return s;
    }

    /**
     * Creates caption labels with a fixed preferred and minimum size, so the FlowLayout gives
     * every caption the same width.
     */
    private static final class LabelFactory {
        private final Font f;
        private final int w;
        private final int h;

        LabelFactory(Font f, int w, int h) {
            this.f = f;
            this.w = w;
            this.h = h;
        }

        JLabel make(String text) {
            JLabel l = new JLabel(text);
            l.setFont(f);
            l.setPreferredSize(new Dimension(w, h));
            l.setMinimumSize(new Dimension(w, h));
            return l;
        }
    }

    private static final class ValueBoxFactory {
        private final Font f;
        private final int w;
        private final int h;

        ValueBoxFactory(Font f, int w, int h) {
            this.f = f;
            this.w = w;
            this.h = h;
        }

        /**
         * Changes the labels passed in: both get the font, and the value label is fixed at 50px
         * and right-aligned so changing numbers do not move the unit. The strut puts 2px between
         * number and unit.
         */
        JPanel make(JLabel value, JLabel unit) {
            value.setFont(f);
            unit.setFont(f);
            value.setHorizontalAlignment(SwingConstants.RIGHT);
            value.setPreferredSize(new Dimension(50, h));
            value.setMinimumSize(new Dimension(50, h));
            value.setMaximumSize(new Dimension(50, h));
            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
            p.setOpaque(false);
            p.add(value);
            p.add(Box.createHorizontalStrut(2));
            p.add(unit);
            return p;
        }
    }
}
