package com.torrelin.griplink.impl.toolbar.util;

import java.awt.Color;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Enables/disables slider labels by dimming their foreground color.
 * Uses proper disabled color from UIManager for cross-platform compatibility.
 *
 * <p>This class ensures all Swing operations execute on the EDT.</p>
 *
 * <p>Example usage:</p>
 * <code>
 * SliderLabelDimmer.setLabelsEnabled(false, minLabel, maxLabel);
 * // ... perform operations requiring disabled state ...
 * SliderLabelDimmer.setLabelsEnabled(true, minLabel, maxLabel);
 * </code>
 */
public class SliderLabelDimmer {

    // Remember original enabled colors so we can re-enable cleanly
    private static final Map<JLabel, Color> originalColors =
            new WeakHashMap<JLabel, Color>();

    /**
     * Enable or disable one or more slider labels.
     * When disabled, labels are dimmed using the standard disabled color
     * from UIManager, ensuring proper visual feedback across different
     * operating systems and look-and-feels.
     *
     * <p>All modifications to Swing components are guaranteed to run on
     * the Event Dispatch Thread.</p>
     *
     * @param enabled true to enable labels, false to disable (dim) them
     * @param labels one or more JLabel components to modify (null values are ignored)
     */
    public static void setLabelsEnabled(boolean enabled, JLabel... labels) {
        // A null or empty label list returns at once and schedules nothing on the EDT.
        if (labels == null || labels.length == 0) {
            return;
        }

        // Ensure we're on EDT for all Swing operations
        if (!SwingUtilities.isEventDispatchThread()) {
            // The array reference is captured as is, so changes the caller makes to its elements
            // before the queued task runs are seen by that task.

            // The call returns before any color changes. Calls made from one thread run on the EDT
            // in the order they were queued, so a disable followed by an enable still ends
            // enabled.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setLabelsEnabledOnEDT(enabled, labels);
                }
            });
        } else {
            setLabelsEnabledOnEDT(enabled, labels);
        }
    }

    /**
     * Internal method that performs label modifications on the EDT.
     */
    private static void setLabelsEnabledOnEDT(boolean enabled, JLabel... labels) {
        if (enabled) {
            // Restore original colors or fall back to default foreground
            Color fallbackColor = UIManager.getColor("Label.foreground");
            if (fallbackColor == null) {
                fallbackColor = Color.BLACK;
            }

            for (JLabel label : labels) {
                if (label == null) continue;

                try {
                    // A label that was never disabled has no stored color and gets
                    // Label.foreground instead of its own current color.
                    Color original = originalColors.get(label);
                    Color colorToApply = (original != null) ? original : fallbackColor;
                    label.setForeground(colorToApply);
                } catch (Throwable t) {
                    // Ignore EDT violations or other Swing errors
                }
            }
            // Note: We intentionally don't clear originalColors here
            // in case the same labels are toggled multiple times
        } else {
            // Disable: remember current color and set to disabled color
            Color disabledColor = UIManager.getColor("Label.disabledForeground");
            if (disabledColor == null) {
                disabledColor = Color.GRAY;  // Safe fallback
            }

            for (JLabel label : labels) {
                if (label == null) continue;

                try {
                    // Store original color if not already stored
                    if (!originalColors.containsKey(label)) {
                        Color original = label.getForeground();
                        originalColors.put(label, original);
                    }
                    label.setForeground(disabledColor);
                } catch (Throwable t) {
                    // Ignore EDT violations or other Swing errors
                }
            }
        }
    }

    /**
     * Clear the stored color memory.
     * Can be useful if labels are about to be disposed or if you want
     * to reset to default foreground colors.
     *
     * <p>Ensures execution on EDT.</p>
     */
    public static void clearColorMemory() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // After clearing, enabling a label restores Label.foreground rather than its
                    // earlier color.
                    originalColors.clear();
                }
            });
        } else {
            originalColors.clear();
        }
    }
}
