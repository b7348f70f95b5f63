package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.VariablePickerCombobox;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.common.WRLabelHeader;
import com.torrelin.griplink.impl.common.vars.providers.ProgramScopeVaribaleProvider;
import com.torrelin.griplink.impl.program.api.PortOption;
import com.torrelin.griplink.impl.program.api.ValueDirectory;
import com.torrelin.griplink.impl.program.api.ValueOption;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedView;
import com.torrelin.griplink.impl.style.Style;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * View for the Griplink program node wait-for-value command.
 *
 * Displays port/index selection, a return-variable picker, a wait-for-value checkbox
 * and a wait parameters panel with value threshold, window size, and timeout.
 */
public class GriplinkProgramNodeWaitValueView
        extends GriplinkProgramNodeCmdExtendedView
        implements SwingProgramNodeView<GriplinkProgramNodeWaitValueContribution> {

    /** Combo box for value index selection. */
    public JComboBox<ValueOption> cobValueIndex;
    /** Label showing available values for the selected port. */
    public WRLabel wrlAvailableValues;
    private WRLabel wrlExplanationText;
    private WRLabel wrlExplanationNotes;
    /** Text fields for wait parameters: value threshold, window size, and timeout. */
    public JTextField tefValueThreshold;
    public JTextField tefWindowSize;
    public JTextField tefTimeout;

    /** Checkbox that toggles wait-for-value mode when checked. */
    public JCheckBox chbWaitForValue;

    /** Container for wait parameters (visible only when wait mode is checked). */
    private JPanel pnlWaitParameters;
    /** Dynamic combobox for return variable selection. */
    private VariablePickerCombobox retVarPicker;

    /** Suppress value index events during programmatic UI updates. */
    private boolean suppressEvents = true;

    private ContributionProvider<GriplinkProgramNodeWaitValueContribution> programNode;

    /**
     * Holds only the initial placeholder entries. updateValueCombobox changes the combobox items
     * but not this list.
     */
    protected ArrayList<ValueOption> alValueIndex = new ArrayList<ValueOption>();

    /**
     * This tag is passed with every data-model write in this view.
     */
    private static final String DATA_MODEL_IDENTIFIER = "waitvalue";

    /**
     * Creates the view with the given style.
     */
    public GriplinkProgramNodeWaitValueView(Style style) {
        super(style);
    }

    /**
     * Standard construction method for this view.
     */
    public void buildUI(JPanel panelMainFrame, final ContributionProvider<GriplinkProgramNodeWaitValueContribution> programNode) {
        // Stored before the base UI is built, so the listeners registered during building can
        // reach the contribution.
        this.programNode = programNode;

        // Build the base view from the parent class.
        buildCmdExtendedUI(panelMainFrame, "pnlWaitValue", false);
    }

    /**
     * Initializes the parameter selection panel with return variable picker and wait parameters.
     */
    @Override
    protected void initParamsSelectionPanel() {
        // Get a grid layout to arrange both fields in rows
        GridLayout grlGridLayout = new GridLayout(0, 2);

        // Initialize all sub panels
        JPanel pnlPortSelection = initPortSelectionPanel();
        JPanel pnlValueIndexSelection = initValueIndexSelectionPanel();
        JPanel pnlRetVariableSelection = initRetVariableSelectionPanel();

        // Wait parameters
        JPanel pnlValueThresholdSelection = initValueThresholdInputPanel();
        JPanel pnlWindowSizeSelection = initWindowSizeInputPanel();
        JPanel pnlTimeoutSelection = initTimeoutInputPanel();

        // Compose the parameter panel
        JPanel pnlParamsSelection = new JPanel();
        grlGridLayout.setVgap(5);
        grlGridLayout.setHgap(10);
        pnlParamsSelection.setLayout(grlGridLayout);

        pnlParamsSelection.add(pnlPortSelection);
        pnlParamsSelection.add(pnlValueIndexSelection);
        pnlParamsSelection.add(pnlRetVariableSelection);
        // This filler makes four cells in the two-column grid, giving two full rows instead of a
        // half-empty last row.
        pnlParamsSelection.add(new JPanel());

        subPanels.add(pnlParamsSelection);

        // Add wait-for-value checkbox panel
        subPanels.add(initWaitForValuePanel());

        // Add wait parameters panel (initially hidden, toggled by checkbox)
        pnlWaitParameters = new JPanel(new GridLayout(0, 2, 10, 5));
        pnlWaitParameters.add(pnlValueThresholdSelection);
        pnlWaitParameters.add(pnlWindowSizeSelection);
        pnlWaitParameters.add(pnlTimeoutSelection);
        // This filler completes the second row of the two-column grid for the three wait parameter
        // fields.
        pnlWaitParameters.add(new JPanel()); // Spacer

        // Hidden to match the unchecked checkbox. Only WaitModeChangeHandler or
        // toggleWaitParametersVisibility makes it visible.
        pnlWaitParameters.setVisible(false); // Initially hidden

        subPanels.add(pnlWaitParameters);
    }

    /**
     * Creates the explanation panel for the wait value node.
     */
    @Override
    public void initExplanationPanel() {
        JPanel pnlExplanation = new JPanel();
        pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
        wrlExplanationText = new WRLabel(String.format("<html><p>%s</p></html>", localResources.getString("NODE.VALUE.EXPLANATION.TEXT")));
        wrlExplanationNotes = new WRLabel(String.format("<html><p style=\"color: blue;\"><i>%s</i></p></html>",
                localResources.getString("NODE.VALUE.LABELS.VALUES_NOTES.TEXT")));
        pnlExplanation.add(wrlExplanationText);
        pnlExplanation.add(Box.createRigidArea(new Dimension(0, 10)));
        pnlExplanation.add(wrlExplanationNotes);
        // Inserted at index 0 so the explanation comes first, whatever order the sub panels are
        // created in.
        subPanels.add(0, pnlExplanation);
    }

    /**
     * Initializes the value index selection panel.
     */
    protected JPanel initValueIndexSelectionPanel() {
        GridBagConstraints c = new GridBagConstraints();
        JPanel pnlPanel = new JPanel();
        pnlPanel.setLayout(new GridBagLayout());
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;

        pnlPanel.add(new WRLabelHeader(localResources.getString("NODE.WAITVALUE.LABELS.VALUE_INDEX_SELECTION.TEXT"), style.getHeaderFontSize(1)), c);

        // Value index combo box, initially filled with indices 0-7; replaced by values loaded for the selected port
        for (int idx = 0; idx < 8; idx++) {
            alValueIndex.add(new ValueOption(idx));
        }

        cobValueIndex = new JComboBox<ValueOption>(alValueIndex.toArray(new ValueOption[alValueIndex.size()]));
        // The part before '#' is the same string that comboBoxAction compares as elementType. Keep
        // the two in step, or events reach the error branch.
        cobValueIndex.setName(String.format("cobValueIndex#%d", 0));
        cobValueIndex.addActionListener(cobListener);
        // A fixed prototype keeps the width stable when placeholder labels are replaced by longer
        // loaded value names.
        cobValueIndex.setPrototypeDisplayValue(new ValueOption(0, "Index 0: Placeholder text"));
        
        c.insets = new Insets(0, 0, 0, 0);
        c.gridy++;
        pnlPanel.add(cobValueIndex, c);

        return pnlPanel;
    }

    /**
     * Initializes the return variable selection panel with a dynamic combobox.
     */
    private JPanel initRetVariableSelectionPanel() {
        GridBagConstraints c = new GridBagConstraints();
        JPanel pnlPanel = new JPanel();
        pnlPanel.setLayout(new GridBagLayout());
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;

        // Header label
        pnlPanel.add(new WRLabelHeader(localResources.getString("EXPRESSIONS.RETURN_VARIABLE_NAME"), style.getHeaderFontSize(1)), c);

        // Dynamic variable picker combobox, prefilled with program scope variables
        List<String> defaults = new ProgramScopeVaribaleProvider().listVariableNames();
        retVarPicker = new VariablePickerCombobox(
                localResources.getString("EXPRESSIONS.RETURN_VARIABLE_NAME"),
                "",
                defaults,
                new ReturnVariableChangeHandler(),
                false
        );

        c.insets = new Insets(0, 0, 0, 0);
        c.gridy++;
        JComboBox<String> combo = retVarPicker.getCombo();
        // Populate dynamic candidates when popup opens
        combo.addPopupMenuListener(new VariableListPopupHandler());
        combo.setName("cobReturnVar#0");
        // The prototype fixes the width at 15 characters, independent of the variable names
        // listed.
        combo.setPrototypeDisplayValue("xxxxxxxxxxxxxxx");
        pnlPanel.add(combo, c);

        return pnlPanel;
    }

    /**
     * Initializes the value threshold input panel.
     */
    private JPanel initValueThresholdInputPanel() {
        GridBagConstraints c = new GridBagConstraints();
        JPanel pnlPanel = new JPanel();
        pnlPanel.setLayout(new GridBagLayout());
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;

        // Label
        pnlPanel.add(new WRLabelHeader(localResources.getString("NODE.WAITVALUE.LABELS.VALUE_THRESHOLD_INPUT.TEXT"), style.getHeaderFontSize(1)), c);

        // Text field for value threshold
        tefValueThreshold = new JTextField();
        // The name prefix must equal the elementType checked in textfieldClickedAction.
        tefValueThreshold.setName("tefValueThreshold#0");
        tefValueThreshold.addMouseListener(tefListener);
        c.insets = new Insets(0, 0, 0, 0);
        c.gridy++;
        pnlPanel.add(tefValueThreshold, c);

        return pnlPanel;
    }

    /**
     * Initializes the window size input panel.
     */
    private JPanel initWindowSizeInputPanel() {
        GridBagConstraints c = new GridBagConstraints();
        JPanel pnlPanel = new JPanel();
        pnlPanel.setLayout(new GridBagLayout());
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;

        // Label
        pnlPanel.add(new WRLabelHeader(localResources.getString("NODE.WAITVALUE.LABELS.WINDOW_SIZE_INPUT.TEXT"), style.getHeaderFontSize(1)), c);

        // Text field for window size
        tefWindowSize = new JTextField();
        tefWindowSize.setName("tefWindowSize#0");
        tefWindowSize.addMouseListener(tefListener);
        c.insets = new Insets(0, 0, 0, 0);
        c.gridy++;
        pnlPanel.add(tefWindowSize, c);

        return pnlPanel;
    }

    /**
     * Initializes the timeout input panel.
     */
    private JPanel initTimeoutInputPanel() {
        GridBagConstraints c = new GridBagConstraints();
        JPanel pnlPanel = new JPanel();
        pnlPanel.setLayout(new GridBagLayout());
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;

        // Label
        pnlPanel.add(new WRLabelHeader(localResources.getString("NODE.WAITVALUE.LABELS.TIMEOUT_INPUT.TEXT"), style.getHeaderFontSize(1)), c);

        // Text field for timeout
        tefTimeout = new JTextField();
        tefTimeout.setName("tefTimeout#0");
        tefTimeout.addMouseListener(tefListener);
        c.insets = new Insets(0, 0, 0, 0);
        c.gridy++;
        pnlPanel.add(tefTimeout, c);

        return pnlPanel;
    }

    /**
     * Initializes the wait-for-value checkbox panel.
     */
    protected JPanel initWaitForValuePanel() {
        JPanel pnlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        chbWaitForValue = new JCheckBox(localResources.getString("NODE.WAITVALUE.EXPLANATION.SHORT"));
        chbWaitForValue.setName("chbWaitForValue#0");
        // setSelected from code does not fire ActionListener. After setting this checkbox
        // programmatically, call toggleWaitParametersVisibility yourself.
        chbWaitForValue.setSelected(false);
        chbWaitForValue.setBorderPainted(false);
        chbWaitForValue.setFocusPainted(false);
        chbWaitForValue.addActionListener(new WaitModeChangeHandler());

        pnlPanel.add(chbWaitForValue);

        return pnlPanel;
    }

    /**
     * Toggles visibility of wait parameters panel based on wait mode checkbox state.
     *
     * @param visible true to show wait parameters, false to hide
     */
    public void toggleWaitParametersVisibility(boolean visible) {
        // The panel exists only after initParamsSelectionPanel has run, so calls made before that
        // do nothing.
        if (pnlWaitParameters != null) {
            pnlWaitParameters.setVisible(visible);
            pnlWaitParameters.revalidate();
            pnlWaitParameters.repaint();
        }
    }

    /**
     * Supply dynamic return variable candidates to the combobox.
     */
    public void loadVariableCandidates(List<String> names) {
        if (retVarPicker != null) {
            retVarPicker.updateOptions(names);
        }
    }

    /**
     * Suppresses or enables event handling for the value index combobox and the return variable picker.
     * Used during programmatic updates.
     */
    public void setSuppressEvents(boolean suppress) {
        // This flag gates only the value index branch of comboBoxAction. The port combobox is not
        // affected.
        this.suppressEvents = suppress;
        if (retVarPicker != null) {
            retVarPicker.setSuppressEvents(suppress);
        }
    }

    /**
     * Sets the return variable name in the combobox.
     * Used when loading saved variable selection from data model.
     */
    public void setReturnVariable(String name) {
        if (retVarPicker != null) {
            // null is mapped to an empty string, so the picker never receives null.
            retVarPicker.setValueSuppressed(name != null ? name : "");
        }
    }

    public void openGUI() {
    }

    /**
     * Action listener for combo box selection changes.
     */
    @Override
    public void comboBoxAction(JComboBox<String> cob, String elementType, int elementIdx, int selectedIndex, String selectedItem) {
        GriplinkLog.debug("[WAITVALUE][VIEW][comboBoxAction] elementType='" + elementType +
                         "', selectedIndex=" + selectedIndex);
        // Every port change, whether from the user or from code, stores the port and then reloads
        // the value list for it. The port is stored first, so it is saved even when no daemon
        // address is available.
        if (elementType.equals("cobAssignedPort")) {
            // save selected port into the data model
            try {
                Object selected = cobAssignedPort.getSelectedItem();
                if (selected instanceof PortOption) {
                    PortOption port = (PortOption) selected;
                    programNode.get().setAssignedPort(DATA_MODEL_IDENTIFIER, port.getPortId());
                    loadValuesForSelectedPort(port.getPortId());
                }
            } catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set selected port in data model");
            }
        } else if (elementType.equals("cobValueIndex")) {
            // suppressEvents starts as true, so user choices in this combobox are dropped until
            // setSuppressEvents(false) is called. The port branch above has no such guard.
            if (suppressEvents) {
                GriplinkLog.debug("[WAITVALUE][VIEW] cobValueIndex event suppressed (programmatic update)");
                return;
            }
            // An index of -1 means the selection was cleared. Returning here keeps the stored
            // value index instead of overwriting it.
            if (selectedIndex < 0) {
                GriplinkLog.debug("[WAITVALUE][VIEW] Ignoring empty value selection (selectedIndex=" + selectedIndex + ")");
                return;
            }
            try {
                Object selected = cobValueIndex.getSelectedItem();
                GriplinkLog.debug("[WAITVALUE][VIEW] cobValueIndex selected: " + selected + " (index=" + selectedIndex + ")");

                if (selected != null) {
                    if (selected instanceof ValueOption) {
                        ValueOption valueOption = (ValueOption) selected;
                        GriplinkLog.debug("[WAITVALUE][VIEW] Setting valueIndex to: " + valueOption.getValueIndex());
                        programNode.get().setValueIndexValue(DATA_MODEL_IDENTIFIER, valueOption.getValueIndex());
                    } else {
                        // Items of any other type are logged and not stored.
                        GriplinkLog.warn("[WAITVALUE][VIEW] Selected item is NOT a ValueOption: " + selected.getClass().getName());
                    }
                } else {
                    GriplinkLog.debug("[WAITVALUE][VIEW] Selected item is null, ignoring");
                }
            } catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set selected value index in data model");
            }
        } else {
            // error message
            GriplinkLog.error("[WAITVALUE][VIEW] Handler validation failed: Invalid element type '" + elementType + "'");
        }
    }

    /**
     * Loads values for the selected port from the daemon.
     */
    private void loadValuesForSelectedPort(int portId) {
        // Get daemon address from contribution
        String daemonAddress = programNode.get().getDaemonAddress();
        // Without an address the combobox keeps its current items, which are the placeholders 0-7
        // until the first load.
        if (daemonAddress == null || daemonAddress.isEmpty()) {
            GriplinkLog.debug("[WAITVALUE][VIEW] Cannot load values: daemon address not available");
            return;
        }
        // The count of 8 matches the eight placeholder indices created in
        // initValueIndexSelectionPanel.
        ValueDirectory.loadValuesWithFallback(daemonAddress, portId, 8, new ValueDirectory.ValueLoadCallback() {
            @Override
            public void onValuesLoaded(List<ValueOption> values) {
                if (isSelectedPort(portId)) {
                    updateValueCombobox(values);
                }
            }
        });
    }

    /**
     * Updates the value index combobox with the provided values.
     * Restores selection only if the previously-selected value index is still available.
     * Ignores null or empty value lists.
     */
    private void updateValueCombobox(List<ValueOption> newValues) {
        // Ignore empty or null lists (combobox unchanged)
        if (newValues == null || newValues.isEmpty()) {
            GriplinkLog.debug("[WAITVALUE][VIEW] Skipping update - no values provided");
            return;
        }

        // Store current selection by value index BEFORE any modifications
        int currentValueIndex = -1;
        // This must be read before removeAllItems, which clears the selection. A value of -1 means
        // there is nothing to restore.
        Object currentSelection = cobValueIndex.getSelectedItem();
        if (currentSelection instanceof ValueOption) {
            currentValueIndex = ((ValueOption) currentSelection).getValueIndex();
        }

        GriplinkLog.debug("[WAITVALUE][VIEW] Updating value combobox: " + newValues.size() + " values");

        // Remove action listener before modifying the combobox so that the item changes
        // do not fire comboBoxAction()
        if (cobListener != null) {
            // This is independent of suppressEvents. Even with the flag off, repopulating the
            // items cannot write an index to the data model, because no listener is attached while
            // the items change.
            cobValueIndex.removeActionListener(cobListener);
        }

        // Update the combobox (listener is now disconnected, won't fire events)
        cobValueIndex.removeAllItems();
        for (ValueOption option : newValues) {
            cobValueIndex.addItem(option);
        }

        // Attempt to restore previous selection by value index value
        boolean selectionRestored = false;
        if (currentValueIndex >= 0) {
            for (int i = 0; i < cobValueIndex.getItemCount(); i++) {
                ValueOption option = cobValueIndex.getItemAt(i);
                if (option != null && option.getValueIndex() == currentValueIndex) {
                    // The listener is detached, so this restores the visible selection only. The
                    // data model already holds this same index.
                    cobValueIndex.setSelectedIndex(i);
                    GriplinkLog.debug("[WAITVALUE][VIEW] Restored selection to value index " + currentValueIndex);
                    selectionRestored = true;
                    break;
                }
            }
        }

        // If selection was not restored, explicitly set to -1
        if (!selectionRestored) {
            // With an empty model, the first addItem selects that item on its own. Without this
            // line the first loaded value would appear selected even though it was never written
            // to the data model. Because the listener is detached, clearing the selection here
            // does not fire comboBoxAction.
            cobValueIndex.setSelectedIndex(-1);
            GriplinkLog.debug("[WAITVALUE][VIEW] No value selected (previous selection not found or first load)");
        }

        // Reconnect the action listener for future user interactions
        if (cobListener != null) {
            cobValueIndex.addActionListener(cobListener);
            GriplinkLog.debug("[WAITVALUE][VIEW] Re-attached listener after combobox update");
        }
    }

    /**
     * User pressed or clicked somewhere in a text field -> open keyboard number input for wait parameters.
     */
    @Override
    public void textfieldClickedAction(JTextField tef, String elementType, int elementIdx) {
        if (elementType.equals("tefValueThreshold")) {
            try {
                // Empty or non-numeric text opens the keyboard at 0 instead of failing. The
                // entered value is written back into the same field.
                KeyboardNumberInput<Double> keyboardInput = programNode.get().keyboardInitDouble(Double.parseDouble(tef.getText()));
                keyboardInput.show(tef, programNode.get().keyboardICbTextfieldDouble(tef));
            } catch (NumberFormatException e) {
                GriplinkLog.warn("[WaitValue] Invalid threshold value: " + e.getMessage());
                KeyboardNumberInput<Double> keyboardInput = programNode.get().keyboardInitDouble(0d);
                keyboardInput.show(tef, programNode.get().keyboardICbTextfieldDouble(tef));
            }
        } else if (elementType.equals("tefWindowSize")) {
            try {
                KeyboardNumberInput<Double> keyboardInput = programNode.get().keyboardInitDouble(Double.parseDouble(tef.getText()));
                keyboardInput.show(tef, programNode.get().keyboardICbTextfieldDouble(tef));
            } catch (NumberFormatException e) {
                GriplinkLog.warn("[WaitValue] Invalid window size: " + e.getMessage());
                KeyboardNumberInput<Double> keyboardInput = programNode.get().keyboardInitDouble(0d);
                keyboardInput.show(tef, programNode.get().keyboardICbTextfieldDouble(tef));
            }
        } else if (elementType.equals("tefTimeout")) {
            try {
                // Timeout is parsed as an integer, so text such as "2.5" is treated as invalid and
                // the keyboard opens at 0.
                KeyboardNumberInput<Integer> keyboardInput = programNode.get().keyboardInitInteger(Integer.parseInt(tef.getText()));
                keyboardInput.show(tef, programNode.get().keyboardICbTextfieldInteger(tef));
            } catch (NumberFormatException e) {
                GriplinkLog.warn("[WaitValue] Invalid timeout value: " + e.getMessage());
                KeyboardNumberInput<Integer> keyboardInput = programNode.get().keyboardInitInteger(0);
                keyboardInput.show(tef, programNode.get().keyboardICbTextfieldInteger(tef));
            }

        } else {
            // error message
            GriplinkLog.error("[WAITVALUE][VIEW] Handler validation failed: Invalid element type '" + elementType + "'");
        }
    }

    /**
     * Handles selection changes of the return variable combobox.
     */
    private class ReturnVariableChangeHandler implements VariablePickerCombobox.OnChange {
        @Override
        public void onChange(String v) {
            // Validate the selection
            if (v == null || !v.matches("^((_)*([a-zA-Z\\d_]){1,})(\\[(([a-zA-Z_]\\w*)|\\d)\\]){0,1}$")) {
                VariablePickerCombobox.setErrorBorder(retVarPicker.getCombo(), localResources.getString("MESSAGES.INVALID_VARIABLE_NAME.TEXT"));
                return;
            }

            // Store the selected variable name in the data model
            try {
                GriplinkLog.debug("[WAITVALUE][VIEW] User selected variable: '" + v + "'");
                programNode.get().setReturnVariableName(DATA_MODEL_IDENTIFIER, v);
                // The error border is cleared only after a successful store. If the store throws,
                // the border stays as it was.
                VariablePickerCombobox.clearErrorBorder(retVarPicker.getCombo());
            } catch (Exception exc) {
                GriplinkLog.logException(exc, "[WAITVALUE][VIEW] Failed to set return variable");
            }
        }
    }

    /**
     * Refreshes variable candidates right before the dropdown becomes visible.
     */
    private class VariableListPopupHandler implements PopupMenuListener {
        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            try {
                // Any failure is swallowed, so the popup still opens with the last known
                // candidates.
                programNode.get().requestVariableListRefresh();
            } catch (Throwable t) {
                // No-op: keep last-known candidates
            }
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            // No action needed
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            // No action needed
        }
    }

    /**
     * Handles checkbox state changes for wait for value mode.
     */
    private class WaitModeChangeHandler implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Reading the state after the click gives the new value, which is used for both the
            // panel visibility and the stored wait mode.
            boolean checkboxChecked = chbWaitForValue.isSelected();

            // Show wait parameters panel only when checkbox is checked
            toggleWaitParametersVisibility(checkboxChecked);

            // Store checkbox state directly as waitMode
            try {
                programNode.get().setWaitMode(DATA_MODEL_IDENTIFIER, checkboxChecked);
                GriplinkLog.debug("[WAITVALUE][VIEW] Checkbox=" + checkboxChecked + ", saved waitMode=" + checkboxChecked);
            } catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set wait mode");
            }
        }
    }
}
