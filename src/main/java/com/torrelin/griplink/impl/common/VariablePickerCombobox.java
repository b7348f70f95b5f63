package com.torrelin.griplink.impl.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Editable combobox with dropdown for selecting/entering variable names.
 * Includes validation, error styling, and change callback support.
 *
 * Features:
 * - Editable text field for non-existent variable names
 * - Dropdown with predefined options
 * - Recent variables stack
 * - Name validation (alphanumeric + underscore)
 * - Error borders (RED)
 * - Suppression flag to prevent event loops
 */
public class VariablePickerCombobox extends JPanel {

    // Callback when value changes
    public interface OnChange {
        void onChange(String newValue);
    }

    // Validation pattern for variable names
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    // Recent variables stack (shared across all instances)
    private static final LinkedHashSet<String> RECENTS = new LinkedHashSet<>();

    private static final int MAX_VISIBLE_ROWS = 10;

    private final JComboBox<String> combo;
    private final JLabel label;
    private final OnChange onChangeCallback;
    private final boolean editable;
    private boolean suppressEvents = false;  // Public setter/getter

    /**
     * Constructor for editable variable picker combobox.
     *
     * @param labelText Label text (e.g., "Variable:")
     * @param initial Initial variable name
     * @param defaults Default dropdown options
     * @param onChange Callback when value changes (checks suppression flag)
     */
    public VariablePickerCombobox(String labelText, String initial, List<String> defaults, OnChange onChange) {
        this(labelText, initial, defaults, onChange, true);
    }

    /**
     * Constructor with editable control.
     *
     * @param labelText Label text
     * @param initial Initial value
     * @param defaults Default options
     * @param onChange Callback
     * @param editable If true, allows typing new names. If false, dropdown-only.
     */
    public VariablePickerCombobox(String labelText, String initial, List<String> defaults, OnChange onChange, boolean editable) {
        this.onChangeCallback = onChange;
        this.editable = editable;

        // The recents already stored are appended after the defaults, so names confirmed in other
        // pickers show up here too.
        setLayout(new GridBagLayout());
        this.label = new JLabel(labelText);
        this.combo = new JComboBox<>();
        combo.setEditable(editable);  // Use the editable parameter
        combo.setMaximumRowCount(MAX_VISIBLE_ROWS);

        // Populate with defaults
        if (defaults != null) {
            for (String s : defaults) {
                // Null defaults are skipped. Duplicates in defaults are kept, because addItem does
                // not check for them.
                if (s != null) combo.addItem(s);
            }
        }

        // Add recents at bottom
        DefaultComboBoxModel<String> model = getModel();
        for (String recent : RECENTS) {
            // Recents are added only when absent, so a name in both lists appears once, in its
            // default position.
            if (model.getIndexOf(recent) < 0) {
                model.addElement(recent);
            }
        }

        // Set initial value
        if (initial != null && !initial.isEmpty()) {
            // An initial name not among the options is appended so that the selection matches an
            // item.
            if (model.getIndexOf(initial) < 0) {
                model.addElement(initial);
            }
            combo.setSelectedItem(initial);
        } else {
            // Adding the first item to an empty model selects it, so this clears that to leave no
            // selection.
            combo.setSelectedIndex(-1);
        }

        // Layout
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 0, 0, 8);
        c.anchor = GridBagConstraints.WEST;
        add(label, c);

        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(combo, c);

        // Action listener for ENTER/selection (not on every keystroke)
        // This fires when user selects from dropdown OR presses ENTER in text field
        combo.addActionListener(new ComboActionHandler());
    }

    /**
     * Get current variable name (trimmed).
     */
    public String getValue() {
        // Editable pickers read the editor text, which may be typed but not yet confirmed. Both
        // branches return "" rather than null.
        if (editable) {
            Object ed = combo.getEditor().getItem();
            return ed == null ? "" : ed.toString().trim();
        } else {
            Object sel = combo.getSelectedItem();
            return sel == null ? "" : sel.toString().trim();
        }
    }

    /**
     * Set variable name (may trigger callback).
     */
    public void setValue(String value) {
        // Not suppressed. If the selection changes, the action listener may run and fire the
        // callback.
        setValueInternal(value);
    }

    /**
     * Set variable name WITHOUT triggering callback.
     */
    public void setValueSuppressed(String value) {
        // The previous flag is restored, not false, so a nested call keeps an outer suppression in
        // force.
        boolean wasSuppressed = suppressEvents;
        suppressEvents = true;
        try {
            setValueInternal(value);
        } finally {
            suppressEvents = wasSuppressed;
        }
    }

    /**
     * Update dropdown options WITHOUT triggering callback.
     */
    public void updateOptions(List<String> options) {
        boolean wasSuppressed = suppressEvents;
        suppressEvents = true;
        try {
            // Save current value
            String current = getValue();

            // Removing items fires action events, which the suppression flag swallows.
            combo.removeAllItems();

            // If options is null, leave combo empty
            if (options != null) {
                for (String opt : options) {
                    if (opt != null) combo.addItem(opt);
                }
            }

            // Add recents at bottom
            DefaultComboBoxModel<String> model = getModel();
            for (String recent : RECENTS) {
                if (model.getIndexOf(recent) < 0) {
                    model.addElement(recent);
                }
            }

            // Restore current value
            if (current != null && !current.isEmpty()) {
                if (model.getIndexOf(current) < 0) {
                    // Current value not in new list, add it at the top
                    model.insertElementAt(current, 0);
                }
                combo.setSelectedItem(current);
            }
        } finally {
            suppressEvents = wasSuppressed;
        }
    }

    /**
     * Set suppression flag (prevents event firing during bulk updates).
     */
    public void setSuppressEvents(boolean suppress) {
        // Nothing resets this automatically. A caller that sets true must set false again or the
        // callback stays silent.
        this.suppressEvents = suppress;
    }

    /**
     * Check if events are currently suppressed.
     */
    public boolean isSuppressed() {
        return suppressEvents;
    }

    /**
     * Get underlying JComboBox (for advanced customization).
     */
    public JComboBox<String> getCombo() {
        return combo;
    }

    /**
     * Get editor text component.
     */
    public JTextField getEditorTextField() {
        // With a JTextField editor the live field is returned. Otherwise a detached copy of its
        // text is returned, or null if the editor is not a text component.
        Component ed = combo.getEditor().getEditorComponent();
        if (ed instanceof JTextField) {
            return (JTextField) ed;
        }
        // Fallback: return new field with current value
        if (ed instanceof JTextComponent) {
            return new JTextField(((JTextComponent) ed).getText());
        }
        return null;
    }

    /**
     * Validate variable name (alphanumeric + underscore, must start with letter).
     */
    public static boolean isValidName(String s) {
        return s != null && VALID_NAME.matcher(s).matches();
    }

    /**
     * Set red error border on component.
     */
    public static void setErrorBorder(JComponent c, String tooltip) {
        c.setBorder(BorderFactory.createLineBorder(Color.RED));
        c.setToolTipText(tooltip);
    }

    /**
     * Clear error border (restore default).
     */
    public static void clearErrorBorder(JComponent c) {
        // Restores the combo box border from UIManager whatever kind of component is passed.
        c.setBorder(UIManager.getBorder("ComboBox.border"));
        c.setToolTipText(null);
    }

    // ===== Internal Implementation =====

    /**
     * Action listener for combo box selection (fires only on ENTER or selection change).
     */
    private class ComboActionHandler implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Skip if suppressed (prevents event loops during setValue())
            if (suppressEvents) {
                GriplinkLog.debug("[VariablePickerCombobox] Event suppressed");
                return;
            }

            String v = getValue();
            GriplinkLog.debug("[VariablePickerCombobox] ActionListener fired, value='" + v + "'");

            // Empty or invalid names fire no callback and are not added to recents.
            if (v == null || v.isEmpty() || !isValidName(v)) {
                return;
            }

            // Add to recents (move to end if already there)
            RECENTS.remove(v);
            RECENTS.add(v);

            // Fire callback
            if (onChangeCallback != null) {
                GriplinkLog.debug("[VariablePickerCombobox] Calling onChange with '" + v + "'");
                onChangeCallback.onChange(v);
            }
        }
    }

    /**
     * Get combo box model (cast to DefaultComboBoxModel).
     */
    private DefaultComboBoxModel<String> getModel() {
        // The cast holds for the default model created by new JComboBox(). It throws if a
        // different model is set through getCombo().
        return (DefaultComboBoxModel<String>) combo.getModel();
    }

    /**
     * Internal setter (doesn't check suppression).
     */
    private void setValueInternal(String value) {
        // Null or "" clears the selection instead of adding an empty item.
        if (value == null || value.isEmpty()) {
            combo.setSelectedIndex(-1);
            return;
        }

        DefaultComboBoxModel<String> model = getModel();
        // Unknown names are appended at the end so that the selection matches an item.
        if (model.getIndexOf(value) < 0) {
            model.addElement(value);
        }
        combo.setSelectedItem(value);
    }
}
