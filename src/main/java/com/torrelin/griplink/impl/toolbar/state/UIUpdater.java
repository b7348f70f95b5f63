package com.torrelin.griplink.impl.toolbar.state;

import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.toolbar.util.SliderLabelDimmer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * UIUpdater - EDT-only, idempotent widget enable/disable updates based on UIPolicy.
 */
public final class UIUpdater {

    // Debug flag to control diagnostic output
    private static final boolean DEBUG_UI = UiConfig.DEBUG_UI;

    /**
     * Positions of the tabs in tabbedPane. setTabEnabled and isTabEnabled ignore any index at or
     * beyond getTabCount(), so a pane with fewer tabs is tolerated.
     */
    private static final int TAB_PRESETS = 0;
    private static final int TAB_PARAMETERS = 1;
    private static final int TAB_VALUES = 2;

    // Diagnostic logging helper
    private static void dbg(String s) {
        // DEBUG_UI is fixed when UiConfig initialises, so setting the property later has no
        // effect.
        if (DEBUG_UI) System.out.println("[UI] " + s);
    }

    private final JButton enableButton;
    private final JButton disableButton;
    private final JButton homeButton;
    private final JButton bigGripButton;
    private final JButton bigReleaseButton;
    private final JTabbedPane tabbedPane;

    private final JLabel statusLabel;
    private final JLabel valueSummaryLabel;      // Bottom value line
    private final JLabel conditionLabel;         // % text
    private final JLabel conditionDotLabel;      // dot (colored)

    /**
     * Shown in conditionDotLabel; its colour comes from setForeground in applyConditionSegment,
     * not from the text.
     */
    private static final char CONDITION_DOT = '\u25CF';
    // Condition colors
    private static final Color CONDITION_GREEN = new Color(0, 160, 0);
    private static final Color CONDITION_AMBER = new Color(255, 165, 0);
    private static final Color CONDITION_RED   = Color.RED;

    // Reference to device combo (not mutated here)
    private final JComboBox deviceCombo;

    // References for sub-enable: preset combo not owned here, passed for completeness
    private final DefaultListModel presetListModel;
    private final JComboBox presetComboRef;

    // Optional references
    private final JSlider gripPositionSliderRef;
    private final JSlider gripForceSliderRef;
    private final JSlider gripSpeedSliderRef;
    private final JCheckBox gripAutoCheckboxRef;

    private final JSlider relPositionSliderRef;
    private final JSlider relSpeedSliderRef;
    private final JCheckBox relAutoCheckboxRef;

    // Labels for slider feedback
    private final JLabel gripPositionLabelRef;
    private final JLabel gripForceLabelRef;
    private final JLabel gripSpeedLabelRef;
    private final JLabel relPositionLabelRef;
    private final JLabel relSpeedLabelRef;

    // Render gates
    private EffectiveState lastRenderedState = EffectiveState.DS_INVALID;
    private int lastRenderedTab = -1;
    private BottomLineModel lastBottomLine = null;

    // Queue status provider (nullable)
    private final QueueStatusProvider queueStatusProvider;

    public UIUpdater(
            final QueueStatusProvider queueStatusProvider,
            final JButton enableButton,
            final JButton disableButton,
            final JButton homeButton,
            final JButton bigGripButton,
            final JButton bigReleaseButton,
            final JTabbedPane tabbedPane,
            final JLabel statusLabel,
            final JLabel valueSummaryLabel,
            final JLabel conditionLabel,
            final JLabel conditionDotLabel,
            final JComboBox deviceCombo,
            final DefaultListModel presetListModel,
            final JComboBox presetComboRef,
            final JSlider gripPositionSliderRef,
            final JSlider gripForceSliderRef,
            final JSlider gripSpeedSliderRef,
            final JCheckBox gripAutoCheckboxRef,
            final JSlider relPositionSliderRef,
            final JSlider relSpeedSliderRef,
            final JCheckBox relAutoCheckboxRef,
            final JLabel gripPositionLabelRef,
            final JLabel gripForceLabelRef,
            final JLabel gripSpeedLabelRef,
            final JLabel relPositionLabelRef,
            final JLabel relSpeedLabelRef) {
        this.queueStatusProvider = queueStatusProvider;
        this.enableButton = enableButton;
        this.disableButton = disableButton;
        this.homeButton = homeButton;
        this.bigGripButton = bigGripButton;
        this.bigReleaseButton = bigReleaseButton;
        this.tabbedPane = tabbedPane;
        this.statusLabel = statusLabel;
        this.valueSummaryLabel = valueSummaryLabel;
        this.conditionLabel = conditionLabel;
        this.conditionDotLabel = conditionDotLabel;
        this.deviceCombo = deviceCombo;
        this.presetListModel = presetListModel;
        this.presetComboRef = presetComboRef;
        this.gripPositionSliderRef = gripPositionSliderRef;
        this.gripForceSliderRef = gripForceSliderRef;
        this.gripSpeedSliderRef = gripSpeedSliderRef;
        this.gripAutoCheckboxRef = gripAutoCheckboxRef;
        this.relPositionSliderRef = relPositionSliderRef;
        this.relSpeedSliderRef = relSpeedSliderRef;
        this.relAutoCheckboxRef = relAutoCheckboxRef;
        this.gripPositionLabelRef = gripPositionLabelRef;
        this.gripForceLabelRef = gripForceLabelRef;
        this.gripSpeedLabelRef = gripSpeedLabelRef;
        this.relPositionLabelRef = relPositionLabelRef;
        this.relSpeedLabelRef = relSpeedLabelRef;
    }

    /**
     * Runs inline on the EDT, otherwise queues the task. Any Throwable is swallowed, so a failing
     * update is silently dropped and the widgets keep their previous state.
     */
    private static void onEDT(final Runnable r) {
        if (r == null) return;
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeLater(r);
            }
        } catch (final Throwable ignored) {
            // Fail-safe
        }
    }

    /** Fully update all UI regions based on state, capabilities, and active tab. */
    public void updateAll(
            final EffectiveState state,
            final CapabilityCache capabilities,
            final int selectedTabIndex,
            final BottomLineModel bottom) {
        onEDT(new Runnable() {
            @Override
            public void run() {
                final UIPolicy p = UIPolicy.from(state, capabilities);

                // Check if command queue is full - if so, disable all action elements
                boolean queueFull = false;
                // Check command queue status
                if (queueStatusProvider != null) {
                    // With no provider, queueFull stays false and only the policy decides. A full
                    // queue overrides the policy for the three toolbar buttons and the two big
                    // buttons, but not for tabs, the combo or the sliders.
                    queueFull = queueStatusProvider.isCommandQueueFull();
                    final int queueSize = queueStatusProvider.getCommandQueueSize();
                    if (queueFull || (queueSize > 0 && UiConfig.DEBUG_COMMANDS)) {
                        GriplinkLog.error("[UIUpdater] Command queue: " + queueSize + "/5 " + (queueFull ? "FULL - disabling action buttons" : ""));
                    }
                }

                // Top toolbar buttons (disabled if state doesn't allow or queue full)
                setEnabledSafe(enableButton, p.enableOn && !queueFull);
                setEnabledSafe(disableButton, p.disableOn && !queueFull);
                setEnabledSafe(homeButton, p.homeOn && !queueFull);

                // Tabs - set enabled flags for valid tabs
                setTabEnabled(TAB_PRESETS, p.presetsOn);
                // Preset combo: DISABLE (not just "visual dimming") when presets or actions are not allowed
                if (presetComboRef != null) {
                    try {
                        // The combo needs both flags. A visible presets tab can still have its
                        // combo disabled when actions on presets are not allowed.
                        final boolean presetsWidgetsEnabled = p.presetsOn && p.allowActionsOnPresets;
                        presetComboRef.setEnabled(presetsWidgetsEnabled);
                    } catch (Throwable ignore) {}
                }
                // All three tab flags must be set before ensureSelectedTabIsEnabled, because it
                // reads isEnabledAt to choose a replacement tab.
                setTabEnabled(TAB_PARAMETERS, p.parametersOn);
                setTabEnabled(TAB_VALUES, p.valuesOn);

                // If the selected tab is disabled, switch to the first enabled one
                ensureSelectedTabIsEnabled();

                // Bottom big buttons: ON only if policy allows actions on that tab AND queue is not full
                boolean actionsOn;
                // This uses the caller's selectedTabIndex, not tabbedPane's selection. Any other index,
                // including -1, falls through to the values-tab policy.
                if (selectedTabIndex == TAB_PRESETS) actionsOn = p.allowActionsOnPresets;
                else if (selectedTabIndex == TAB_PARAMETERS) actionsOn = p.allowActionsOnParameters;
                else actionsOn = p.allowActionsOnValues;
                setEnabledSafe(bigGripButton, actionsOn && !queueFull);
                setEnabledSafe(bigReleaseButton, actionsOn && !queueFull);

                // Parameters tab widgets: enabled based on parametersOn AND allowActionsOnParameters
                // Matches behavior of preset combo and big action buttons
                try {
                    // One try covers every parameter widget. A throw part-way leaves the remaining
                    // sliders and labels untouched, but the bottom line below still updates.
                    final boolean paramsWidgetsEnabled = p.parametersOn && p.allowActionsOnParameters;
                    dbg("[PARAMS] paramsWidgetsEnabled=" + paramsWidgetsEnabled + " (parametersOn=" + p.parametersOn + ", allowActionsOnParameters=" + p.allowActionsOnParameters + ")");

                    // Grip sliders and auto checkbox
                    setSliderEnabledWithVisualFeedback(gripPositionSliderRef, paramsWidgetsEnabled);
                    setSliderEnabledWithVisualFeedback(gripForceSliderRef, paramsWidgetsEnabled);
                    setEnabledSafe(gripAutoCheckboxRef, paramsWidgetsEnabled);
                    // Grip speed: disabled when AUTO is checked
                    boolean gripSpeedEnabled = paramsWidgetsEnabled;
                    try {
                        // A checked AUTO box always disables the speed slider. An unchecked one
                        // leaves it following paramsWidgetsEnabled. The checkbox itself stays
                        // enabled either way.
                        if (gripAutoCheckboxRef != null && gripAutoCheckboxRef.isSelected()) {
                            gripSpeedEnabled = false;
                            dbg("[PARAMS] Grip speed DISABLED (AUTO checked)");
                        } else {
                            dbg("[PARAMS] Grip speed ENABLED (AUTO unchecked), paramsWidgetsEnabled=" + paramsWidgetsEnabled);
                        }
                    } catch (Throwable ignore2) {}
                    setSliderEnabledWithVisualFeedback(gripSpeedSliderRef, gripSpeedEnabled);

                    // Rel position slider and auto checkbox
                    setSliderEnabledWithVisualFeedback(relPositionSliderRef, paramsWidgetsEnabled);
                    setEnabledSafe(relAutoCheckboxRef, paramsWidgetsEnabled);
                    // Rel speed: disabled when AUTO is checked
                    boolean relSpeedEnabled = paramsWidgetsEnabled;
                    try {
                        if (relAutoCheckboxRef != null && relAutoCheckboxRef.isSelected()) {
                            relSpeedEnabled = false;
                            dbg("[PARAMS] Rel speed DISABLED (AUTO checked)");
                        } else {
                            dbg("[PARAMS] Rel speed ENABLED (AUTO unchecked), paramsWidgetsEnabled=" + paramsWidgetsEnabled);
                        }
                    } catch (Throwable ignore2) {}
                    setSliderEnabledWithVisualFeedback(relSpeedSliderRef, relSpeedEnabled);

                    // Labels: match slider enable state (IMPORTANT: same state as parent slider)
                    // If slider is disabled, its label must also be dimmed. If slider is enabled,
                    // its label must be enabled (not dimmed).
                    dbg("[LABEL-DIM] Setting grip/rel position/force labels enabled=" + paramsWidgetsEnabled);
                    // Each group is dimmed with the flag of its own slider, so the speed labels
                    // follow gripSpeedEnabled and relSpeedEnabled, not paramsWidgetsEnabled.
                    SliderLabelDimmer.setLabelsEnabled(paramsWidgetsEnabled,
                            gripPositionLabelRef, findUnitLabelSibling(gripPositionLabelRef),
                            gripForceLabelRef, findUnitLabelSibling(gripForceLabelRef),
                            relPositionLabelRef, findUnitLabelSibling(relPositionLabelRef));

                    dbg("[LABEL-DIM] Setting grip speed label enabled=" + gripSpeedEnabled);
                    SliderLabelDimmer.setLabelsEnabled(gripSpeedEnabled,
                            gripSpeedLabelRef, findUnitLabelSibling(gripSpeedLabelRef));

                    dbg("[LABEL-DIM] Setting rel speed label enabled=" + relSpeedEnabled);
                    SliderLabelDimmer.setLabelsEnabled(relSpeedEnabled,
                            relSpeedLabelRef, findUnitLabelSibling(relSpeedLabelRef));
                } catch (Throwable ignore) {}

                // Bottom line
                updateBottomLine(state, bottom);
            }
        });
    }

    /** Update UI from HTTP result (maps HTTP + DS into EffectiveState first). */
    public void updateFromHttpResult(
            final int httpCode,
            final String dsString,
            final CapabilityCache caps,
            final int selectedTabIndex,
            final BottomLineModel bottom) {
        final StateHandler mapper = new StateHandler();
        final EffectiveState state = mapper.reduce(httpCode, dsString);

        // Renderer coalescing. If unchanged, skip.
        final boolean stateChanged = state != lastRenderedState || selectedTabIndex != lastRenderedTab;
        // A null bottom never counts as a change, so it cannot force a render by itself. A
        // non-null one is compared with equals() against the last rendered model.
        final boolean bottomChanged = (bottom != null) && !bottom.equals(lastBottomLine);
        // Nothing is rendered when the state, the tab and the bottom model all match the last
        // render.
        if (!stateChanged && !bottomChanged) return;

        onEDT(new Runnable() {
            @Override
            public void run() {
                // The render gates are written only here, inside the EDT task, just before
                // rendering.
                lastRenderedState = state;
                lastRenderedTab = selectedTabIndex;
                lastBottomLine = (bottom != null) ? bottom.copy() : null;
                // This already runs on the EDT, so the onEDT inside updateAll runs inline and
                // there is one pass, not a second queued one.
                updateAll(state, caps, selectedTabIndex, bottom);
            }
        });
    }

    /** Update from transport error message. Converts to DS_INVALID and re-renders UI. */
    public void updateFromTransportError(
            final String message,
            final CapabilityCache caps,
            final int selectedTabIndex) {
        // Convert transport error to DS_INVALID state and re-render UI
        // This ensures UI is consistent with error state

        // If already showing DS_INVALID, don't re-render
        if (EffectiveState.DS_INVALID == lastRenderedState && selectedTabIndex == lastRenderedTab) return;

        // lastBottomLine is not touched. The null bottom makes updateBottomLine fall back to a new
        // BottomLineModel's defaults.
        onEDT(new Runnable() {
            @Override
            public void run() {
                lastRenderedState = EffectiveState.DS_INVALID;
                lastRenderedTab = selectedTabIndex;
                updateAll(EffectiveState.DS_INVALID, caps, selectedTabIndex, null);
            }
        });
    }

    /** Update bottom line: state label, value summary, and condition percentage. */
    public void updateBottomLine(
            final EffectiveState state,
            final BottomLineModel bottom) {
        // Defaults if caller passes null
        final BottomLineModel b =
                (bottom != null) ? bottom : new BottomLineModel();

        // Determine per-segment visibility from policy (defensive)
        boolean showValue = true;
        boolean showCond = true;
        try {
            // Visibility depends only on the state, so no capabilities are passed. If the policy
            // throws, both segments stay shown.
            final UIPolicy p = UIPolicy.from(state, null);
            showValue = p.showValue;
            showCond = p.showCond;
        } catch (final Throwable ignored) {}

        // A stateLabel in the model takes precedence over the name derived from the state.
        final String labelStr = (b.stateLabel != null) ? b.stateLabel : stateToLabel(state);
        // This string feeds the debug log only. The labels are formatted separately by the apply
        // methods below.
        final String valueStr = ((b.firstDescr != null) ? (b.firstDescr + ": ") : "") +
                           ((b.firstValue != null) ? b.firstValue : "null") + " " +
                           ((b.firstUnit != null) ? b.firstUnit : "");
        final String condStr = b.conditionValid ? (b.conditionPct + "%") : "invalid";

        GriplinkLog.debug("[TOOLBAR][UI] Updating bottom line: state=" + labelStr +
                ", value=" + valueStr + ", condition=" + condStr);

        applyStateLabel(labelStr);
        applyValueSegment(b, showValue);
        applyConditionSegment(b, showCond);
    }

    private void applyStateLabel(final String text) {
        final String t = (text != null) ? text : "";
        // An empty or null text leaves the label blank, without the "State: " prefix.
        setTextSafe(statusLabel, t.length() > 0 ? "State: " + t : "");
    }

    private void applyValueSegment(
            final BottomLineModel b, final boolean show) {
        String t = "";
        if (show) {
            // Without a non-blank description, the value and unit are ignored and only an em dash
            // is shown.
            if (b.firstDescr != null && b.firstDescr.trim().length() > 0) {
                final StringBuilder sb = new StringBuilder();
                sb.append(b.firstDescr).append(": ");
                if (b.firstValue != null) {
                    // Values within 1e-9 of a whole number print without decimals. For example,
                    // 12.0000000001 shows as "12".
                    final double v = b.firstValue.doubleValue();
                    // Decide integer vs decimal
                    final boolean isInteger = Math.abs(v - Math.rint(v)) < 1e-9;
                    // For example, 2.5 formats as "2.500000" and is stripped to "2.5". 0.0000001
                    // formats as "0.000000", becomes "0." and finally "0".
                    if (isInteger) {
                        // Keep as integer, no decimals
                        sb.append(String.format(Locale.US, "%.0f", Double.valueOf(v)));
                    } else {
                        // Up to 6 decimals without trailing zeros - use Locale.US for consistent decimal separator
                        // Drop a trailing decimal point left after stripping zeros
                        sb.append(String.format(Locale.US, "%.6f", Double.valueOf(v))
                                .replaceAll("0+$", "").replaceAll("\\.$", ""));
                    }
                } else {
                    // When a description exists but no value, an em dash takes the value's place
                    // and the unit is still appended.
                    sb.append("\u2014");
                }
                // The unit is trimmed, and a blank unit adds no trailing space.
                if (b.firstUnit != null && b.firstUnit.trim().length() > 0) {
                    sb.append(" ").append(b.firstUnit.trim());
                }
                t = sb.toString();
            } else {
                t = "\u2014";
            }
        }
        setTextSafe(valueSummaryLabel, t);
    }

    private static String stateToLabel(final EffectiveState st) {
        if (st == null) return "";
        final String s = st.name();
        // For example, DS_INVALID becomes "INVALID". Names without the prefix only have
        // underscores replaced by spaces.
        return s.startsWith("DS_") ? s.substring(3).replace('_', ' ') : s.replace('_', ' ');
    }

    /** Update enable button specifically based on state and capabilities. */
    public void updateEnableButton(
            final EffectiveState state,
            final CapabilityCache capabilities) {
        // Using policy for button logic
        final UIPolicy p = UIPolicy.from(state, capabilities);
        // These single-widget updaters call the setter on the calling thread without onEDT and
        // ignore the queue-full gate. Callers must be on the EDT, and the next updateAll overrides
        // them.
        setEnabledSafe(enableButton, p.enableOn);
    }

    /** Update disable button specifically based on state and capabilities. */
    public void updateDisableButton(
            final EffectiveState state,
            final CapabilityCache capabilities) {
        // Using policy for button logic
        final UIPolicy p = UIPolicy.from(state, capabilities);
        setEnabledSafe(disableButton, p.disableOn);
    }

    /** Update home button specifically based on state and capabilities. */
    public void updateHomeButton(
            final EffectiveState state,
            final CapabilityCache capabilities) {
        // Using policy for button logic
        final UIPolicy p = UIPolicy.from(state, capabilities);
        setEnabledSafe(homeButton, p.homeOn);
    }

    /** Update preset tab specifically based on state and capabilities. */
    public void updatePresetTab(
            final EffectiveState state,
            final CapabilityCache capabilities) {
        final UIPolicy p = UIPolicy.from(state, capabilities);
        setTabEnabled(TAB_PRESETS, p.presetsOn);
    }

    public void updateParametersTab(
            final EffectiveState state,
            final CapabilityCache capabilities) {
        final UIPolicy p = UIPolicy.from(state, capabilities);
        setTabEnabled(TAB_PARAMETERS, p.parametersOn);
        // Preset combo is handled centrally in updateAll by gating presetComboRef.setEnabled()
    }

    private void applyConditionSegment(
            final BottomLineModel b, final boolean show) {
        String pctText = "";
        String dotChar = "";
        Color dotColor = Color.GRAY;

        if (show) {
            if (b.conditionValid && b.conditionPct != null) {
                // The value is clamped to 0..100 before formatting. 150 shows "100%" in green. The
                // colour uses the unrounded value, so 65.7 shows "66%" but stays amber.
                final double pct = Math.max(0.0, Math.min(100.0, b.conditionPct.doubleValue()));
                pctText = String.format(Locale.US, "%.0f%%", Double.valueOf(pct));
                dotChar = String.valueOf(CONDITION_DOT);
                // Thresholds: RED below 33, AMBER 33-66, GREEN 66-100
                if (pct >= 66.0) dotColor = CONDITION_GREEN;
                else if (pct >= 33.0) dotColor = CONDITION_AMBER;
                else dotColor = CONDITION_RED;
            } else {
                // An invalid or missing percentage still shows the dot, in gray, so the segment
                // keeps its place.
                pctText = "\u2014%";
                dotChar = String.valueOf(CONDITION_DOT);
                dotColor = Color.GRAY;
            }
        }

        // When hidden, both texts are empty and the dot colour is reset to gray.
        setTextSafe(conditionLabel, pctText);
        setTextSafe(conditionDotLabel, dotChar);
        setForegroundSafe(conditionDotLabel, dotColor);
    }

    /** Set slider enabled state with visual feedback for disabled state. */
    private void setSliderEnabledWithVisualFeedback(final JSlider slider, final boolean en) {
        if (slider == null) return;
        try {
            // In Swing, setting null foreground and background makes the slider inherit them again
            // from its parent or look and feel.
            slider.setEnabled(en);
            // Explicitly clear or set background color for disabled state
            if (!en) {
                // Apply gray styling to clearly indicate disabled state
                slider.setForeground(Color.GRAY);
                slider.setBackground(new Color(240, 240, 240)); // Light gray
            } else {
                // Reset to default styling when enabled
                slider.setForeground(null);
                slider.setBackground(null);
            }
        } catch (final Throwable ignore) {}
    }

    // Low-level setters (EDT assumed)
    private void setEnabledSafe(final AbstractButton b, final boolean en) {
        if (b == null) return;
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                b.setEnabled(en);
            } else {
                b.setEnabled(en);
            }
        } catch (final Throwable ignore) {}
    }

    private void setEnabledSafe(final JComponent c, final boolean en) {
        if (c == null) return;
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                c.setEnabled(en);
            } else {
                c.setEnabled(en);
            }
        } catch (final Throwable ignore) {}
    }

    private void setTextSafe(final JLabel l, final String s) {
        if (l == null) return;
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                l.setText(s);
            } else {
                l.setText(s);
            }
        } catch (final Throwable ignore) {}
    }

    private void setForegroundSafe(final JLabel l, final Color c) {
        if (l == null) return;
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                l.setForeground(c);
            } else {
                l.setForeground(c);
            }
        } catch (final Throwable ignore) {}
    }

    private void ensureSelectedTabIsEnabled() {
        try {
            // With no selection (-1), nothing changes. If no tab is enabled, the current selection
            // is kept.
            final int idx = (tabbedPane != null) ? tabbedPane.getSelectedIndex() : -1;
            if (idx >= 0 && !isTabEnabled(idx)) {
                // Select first enabled tab
                for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                    if (isTabEnabled(i)) {
                        tabbedPane.setSelectedIndex(i);
                        return;
                    }
                }
            }
        } catch (final Throwable ignore) {}
    }

    private void setTabEnabled(final int idx, final boolean en) {
        try {
            // An out-of-range index is ignored rather than throwing.
            if (tabbedPane != null && idx >= 0 && idx < tabbedPane.getTabCount()) {
                tabbedPane.setEnabledAt(idx, en);
            }
        } catch (final Throwable ignore) {}
    }

    private boolean isTabEnabled(final int idx) {
        try {
            // An out-of-range index or an error reports the tab as disabled.
            if (tabbedPane == null || idx < 0 || idx >= tabbedPane.getTabCount()) return false;
            return tabbedPane.isEnabledAt(idx);
        } catch (final Throwable ignore) {
            return false;
        }
    }

    /**
     * Find the unit label that's a sibling of the given value label.
     * Returns the first other JLabel in the same parent container, or null if not found.
     */
    private JLabel findUnitLabelSibling(final JLabel valueLabel) {
        if (valueLabel == null) return null;
        try {
            // Get the parent container
            Container parent = valueLabel.getParent();
            if (parent == null) return null;

            // Find sibling JLabels - look for one that's not the value label
            Component[] siblings = parent.getComponents();
            for (Component sibling : siblings) {
                // This returns the first other JLabel in parent order. If the parent holds several
                // labels, the one added earliest is dimmed.
                if (sibling instanceof JLabel && sibling != valueLabel) {
                    dbg("[UNIT-LABEL] Found unit label sibling for value label: '" + ((JLabel)sibling).getText() + "'");
                    return (JLabel) sibling;
                }
            }
            return null;
        } catch (final Throwable t) {
            dbg("[UNIT-LABEL] Error finding unit label sibling: " + t.getMessage());
            return null;
        }
    }

    /**
     * Small interface for querying command executor state.
     * Used by UIUpdater to check if action buttons should be disabled.
     */
    public interface QueueStatusProvider {
        /**
         * Optional collaborator. When it is absent, updateAll never treats the queue as full.
         */
        boolean isCommandQueueFull();
        int getCommandQueueSize();
    }
}
