package com.torrelin.griplink.impl.program.templ;

import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.WRLabelHeader;
import com.torrelin.griplink.impl.listener.GriplinkButtonAction;
import com.torrelin.griplink.impl.listener.GriplinkButtonListener;
import com.torrelin.griplink.impl.listener.GriplinkCheckBoxAction;
import com.torrelin.griplink.impl.listener.GriplinkCheckBoxListener;
import com.torrelin.griplink.impl.listener.GriplinkComboBoxAction;
import com.torrelin.griplink.impl.listener.GriplinkComboBoxListener;
import com.torrelin.griplink.impl.listener.GriplinkTextFieldMouseAction;
import com.torrelin.griplink.impl.listener.GriplinkTextFieldMouseListener;
import com.torrelin.griplink.impl.program.api.PortDirectory;
import com.torrelin.griplink.impl.program.api.PortOption;
import com.torrelin.griplink.impl.program.api.PresetDirectory;
import com.torrelin.griplink.impl.program.api.PresetOption;
import com.torrelin.griplink.impl.style.Style;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Abstract base for single-port command views. The listener action handlers are left empty, so a
 * subclass overrides only the ones it needs.
 */
public abstract class GriplinkProgramNodeCmdExtendedView extends GriplinkProgramNodeCmdActionView implements GriplinkButtonAction, GriplinkCheckBoxAction, GriplinkComboBoxAction, GriplinkTextFieldMouseAction {

    /**
     * Contribution - The contribution bound to this view.
     */
    private GriplinkProgramNodeCmdExtendedContribution contribution;

    /**
     * WSTR State Checkbox
     */
    public JCheckBox chbWstrState;

    /**
     * Do Block Checkbox
     */
    public JCheckBox chbDoBlock;

    /**
     * Assigned Port Combobox
     */
    public JComboBox<PortOption> cobAssignedPort;

    /**
     * Assigned Preset Combobox
     */
    public JComboBox<PresetOption> cobAssignedPreset;

    /**
     * Return Variable Textfield
     */
    public JTextField tefReturnVariableName;

    /**
     * listener
     */
    protected GriplinkCheckBoxListener chbListener;
    /**
     * These stay null until buildCmdExtendedUI runs. The update methods check cobListener for null
     * for that reason.
     */
    protected GriplinkComboBoxListener cobListener;
    protected GriplinkButtonListener btnListener;
    protected GriplinkTextFieldMouseListener tefListener;

    /**
     * Binds this view to its owning contribution.
     *
     * @param contribution The contribution that owns this view
     */
    public void setContribution(GriplinkProgramNodeCmdExtendedContribution contribution) {
        // Must be called before loadPresetsForSelectedPort. Otherwise that method logs an error
        // and returns without loading.
        this.contribution = contribution;
        GriplinkLog.debug("[VIEW][LIFECYCLE] Owner bound: " +
                        (contribution != null ? contribution.getClass().getSimpleName() : "null") +
                        " -> " + this.getClass().getSimpleName() + " @" + System.identityHashCode(this));
    }

    /**
     * Returns the contribution bound to this view.
     * Used internally to get the contribution's daemon address and access contribution methods.
     *
     * @return The bound contribution, or null if not yet bound
     */
    protected GriplinkProgramNodeCmdExtendedContribution getContribution() {
        GriplinkLog.debug("[VIEW][LIFECYCLE] Returning bound contribution: " +
                        (contribution != null ? contribution.getClass().getSimpleName() : "null") +
                        " from view " + this.getClass().getSimpleName() + " @" + System.identityHashCode(this));
        return contribution;
    }


    /**
     * Presets select combobox
     */
    protected ArrayList<PresetOption> alPresets = new ArrayList<>();

    /**
     * Guard against duplicate preset loads for the same port
     */
    private int currentlyLoadingPortId = -1;
    /**
     * True only from the start of a preset load until its callback runs or the load aborts early.
     * It is always reset together with currentlyLoadingPortId.
     */
    private boolean isLoadingPresets = false;

    /**
     * GriplinkProgramNodeCmdExtendedView
     *
     * @param style
     */
    public GriplinkProgramNodeCmdExtendedView(Style style) {
        super(style);
    }

    /**
     * Builds the UI for an extended command view.
     * Default panel order: Explanation → Parameters → WSTR state → Actions
     *
     * @param panelMainFrame The main panel frame
     * @param title Command title
     * @param hasWstrCheckbox Whether to show the WSTR state checkbox
     */
    protected void buildCmdExtendedUI(JPanel panelMainFrame, String title, boolean hasWstrCheckbox) {

        // register Listeners
        chbListener = new GriplinkCheckBoxListener(this);
        // The listeners must exist before the init*Panel calls, because those attach them to the
        // controls. Swing silently ignores a null listener, so the control would raise no events.
        cobListener = new GriplinkComboBoxListener(this);
        btnListener = new GriplinkButtonListener(this);
        tefListener = new GriplinkTextFieldMouseListener(this);

        // buildPanelUI specific panels (order matches visual layout)
        initExplanationPanel();
        // Each init method appends its panel to subPanels, so the order of these calls is the
        // on-screen order. buildPanelUI runs last, once every panel has been added.
        initParamsSelectionPanel();

        // WSTR state checkbox
        if (hasWstrCheckbox) {
            initWstrCheckboxPanel();
        }

        // Actions panel
        initActionsPanel();

        buildPanelUI(panelMainFrame, title);
    }

    /**
     * Overload for commands with Do Block checkbox
     */
    protected void buildCmdExtendedUI(JPanel panelMainFrame, String title, boolean hasWstrCheckbox, boolean hasDoBlockCheckbox) {

        // register Listeners
        chbListener = new GriplinkCheckBoxListener(this);
        // Same as the three-argument version, with the Do Block panel placed after the WSTR panel.
        cobListener = new GriplinkComboBoxListener(this);
        btnListener = new GriplinkButtonListener(this);
        tefListener = new GriplinkTextFieldMouseListener(this);

        // buildPanelUI specific panels (order matches visual layout)
        initExplanationPanel();
        initParamsSelectionPanel();

        // WSTR state checkbox
        if (hasWstrCheckbox) {
            initWstrCheckboxPanel();
        }

        // Do Block checkbox
        if (hasDoBlockCheckbox) {
            initDoBlockCheckboxPanel();
        }

        // Actions panel
        initActionsPanel();

        buildPanelUI(panelMainFrame, title);
    }

    /**
     * Initializes the Parameters Selection panel
     * Override in subclass to add parameter UI elements
     */
    protected void initParamsSelectionPanel() {
        // The base adds an empty panel. An override must add its own panel to subPanels to keep
        // its place in the order.
        JPanel pnlParamsSelection = new JPanel();
        // Default: empty panel - subclass adds elements
        subPanels.add(pnlParamsSelection);
    }

    /**
     * initPortSelectionPanel
     * Creates port selection combobox
     */
    protected JPanel initPortSelectionPanel() {
        // Four ports is not above the threshold, so this uses the single-port list,
        // getSimplePorts(false).
        return initPortSelectionPanel(4);
    }

    /**
     * portCount only chooses the mode: above 4 uses getSimplePorts(true). It does not size the
     * list. The panel is returned and not added to subPanels, so the caller places it.
     */
    protected JPanel initPortSelectionPanel(int portCount) {

        GridBagConstraints c = new GridBagConstraints();

        // -- pnlPortSelection
        JPanel pnlPanel = new JPanel();
        pnlPanel.setLayout(new GridBagLayout());
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;
        pnlPanel.add(new WRLabelHeader(localResources.getString("NODE.CMD_EXTENDED.LABELS.PORT_SELECTION.TEXT"), style.getHeaderFontSize(1)), c);

        // cobAssignedPort = combobox
        c.insets = new Insets(0, 0, 0, 0);
        // More than 4 ports selects multi-port mode
        boolean multiPortMode = (portCount > 4);
        java.util.List simplePorts = multiPortMode ? PortDirectory.getSimplePorts(true) : PortDirectory.getSimplePorts(false);
        cobAssignedPort = new JComboBox(simplePorts.toArray());
        // Starts with no selection. The listener is attached afterwards, so clearing the selection
        // sends no event to cobListener.
        cobAssignedPort.setSelectedIndex(-1);
        cobAssignedPort.setName(String.format("cobAssignedPort#%d", 0));
        cobAssignedPort.addActionListener(cobListener);
        c.gridy++;
        pnlPanel.add(cobAssignedPort, c);

        return pnlPanel;
    }

    /**
     * updatePortComboBox - Updates the port combobox with discovered ports
     *
     * Implements selection persistence pattern:
     * - Removes ActionListener while updating
     * - Saves current selection before update
     * - Repopulates combobox items
     * - Restores previous selection
     * - Re-attaches ActionListener
     *
     * @param ports List of PortOption objects (null or empty list = keep existing items)
     */
    public void updatePortComboBox(java.util.List ports) {

        // Guard: Check if combobox exists
        if (cobAssignedPort == null) {
            // Null in views that never called initPortSelectionPanel.
            return;
        }

        // Guard: Skip update if empty (keep existing ports)
        if (ports == null || ports.isEmpty()) {
            // An empty or null result leaves the current entries in place, so a failed discovery
            // does not wipe the list.
            return;
        }

        // Remove ActionListener during update
        if (cobListener != null) {
            // Detached so that removeAllItems, addItem and setSelectedIndex do not report the
            // rebuild as user selections.
            cobAssignedPort.removeActionListener(cobListener);
        }

        // SELECTION PERSISTENCE: Save current selection
        int selectedPortId = -1;
        // Matched later by port id, not by object or position, because the new list holds new
        // PortOption objects.
        Object selected = cobAssignedPort.getSelectedItem();
        if (selected instanceof PortOption) {
            selectedPortId = ((PortOption) selected).getPortId();
        }

        // Rebuild model: Clear and repopulate
        cobAssignedPort.removeAllItems();
        for (int i = 0; i < ports.size(); i++) {
            PortOption portOpt = (PortOption) ports.get(i);
            cobAssignedPort.addItem(portOpt);
        }

        GriplinkLog.debug("[View] updatePortComboBox: loaded " + ports.size() + " ports, restored selection: Port " + selectedPortId);

        // SELECTION PERSISTENCE: Restore previous selection
        if (selectedPortId >= 0) {
            GriplinkLog.debug("[VIEW][PORT] Attempting to restore selection for Port " + selectedPortId);
            // Find and restore previous selection
            boolean restored = false;
            for (int i = 0; i < cobAssignedPort.getItemCount(); i++) {
                Object itemObj = cobAssignedPort.getItemAt(i);
                if (itemObj instanceof PortOption) {
                    PortOption item = (PortOption) itemObj;
                    if (item.getPortId() == selectedPortId) {
                        cobAssignedPort.setSelectedIndex(i);
                        GriplinkLog.debug("[VIEW][PORT] Restored selection to index " + i + " (Port " + selectedPortId + ")");
                        restored = true;
                        break;
                    }
                }
            }
            // When the port is missing, the selection stays on the first new item. The default
            // combobox model selects the first element added to an empty model.
            if (!restored) {
                GriplinkLog.warn("[VIEW][PORT] Could not restore Port " + selectedPortId + " selection");
            }
        } else {
            GriplinkLog.debug("[VIEW][PORT] No previous selection to restore (selectedPortId=" + selectedPortId + ")");
        }

        // SELECTION PERSISTENCE: Re-attach ActionListener
        if (cobListener != null) {
            cobAssignedPort.addActionListener(cobListener);
            GriplinkLog.debug("[VIEW][PORT] Re-attached ActionListener");
        }

        GriplinkLog.debug("[VIEW][PORT] updatePortComboBox() completed. Final item count: " + cobAssignedPort.getItemCount());
    }

    /**
     * initPresetSelectionPanel
     */
    protected JPanel initPresetSelectionPanel() {

        // Returns the panel without adding it to subPanels. Offers presets 0 to 7, the same count
        // of 8 passed to loadPresetsWithFallback.
        GridBagConstraints c = new GridBagConstraints();

        // -- pnlPresetSelection
        JPanel pnlPanel = new JPanel();
        pnlPanel.setLayout(new GridBagLayout());
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;
        pnlPanel.add(new WRLabelHeader(localResources.getString("NODE.CMD_EXTENDED.LABELS.GRIP_PRESET_SELECTION.TEXT"), style.getHeaderFontSize(1)), c);

        // cobAssignedPreset = combobox with PresetOption objects
        c.insets = new Insets(0, 0, 0, 0);

        // Initialize ArrayList with 8 PresetOption objects
        for (int preset = 0; preset < 8; preset++) {
            alPresets.add(new PresetOption(preset));
        }

        // Unlike the port combobox, no empty selection is set, so preset 0 starts selected. The
        // listener is added after, so no event fires here.
        cobAssignedPreset = new JComboBox(alPresets.toArray(new PresetOption[0]));
        cobAssignedPreset.setName(String.format("cobAssignedPreset#%d", 0));
        cobAssignedPreset.addActionListener(cobListener);
        c.gridy++;
        pnlPanel.add(cobAssignedPreset, c);

        return pnlPanel;
    }

    /**
     * initWstrCheckboxPanel
     */
    protected void initWstrCheckboxPanel() {

        GridBagConstraints c = new GridBagConstraints();

        // -- pnlWstrStateCheckbox
        JPanel pnlWstrStateCheckbox = new JPanel();
        pnlWstrStateCheckbox.setLayout(new GridBagLayout());
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;
        pnlWstrStateCheckbox.add(new WRLabelHeader(localResources.getString("NODE.CMD_EXTENDED.LABELS.WSTR_SELECTION.TEXT"), style.getHeaderFontSize(1)), c);

        // chbWstrState = checkbox
        c.insets = new Insets(0, 0, 0, 0);
        chbWstrState = new JCheckBox(String.format("%s", localResources.getString("CHECKBOX.WSTR_STATE.TEXT")));
        chbWstrState.setName(String.format("chbWstrState#%d", 0));
        chbWstrState.addActionListener(chbListener);
        c.gridy++;
        pnlWstrStateCheckbox.add(chbWstrState, c);

        subPanels.add(pnlWstrStateCheckbox);
    }

    /**
     * initDoBlockCheckboxPanel - Creates Do Block checkbox panel
     */
    protected void initDoBlockCheckboxPanel() {
        GridBagConstraints c = new GridBagConstraints();

        // -- pnlDoBlockCheckbox
        JPanel pnlDoBlockCheckbox = new JPanel();
        pnlDoBlockCheckbox.setLayout(new GridBagLayout());
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;
        pnlDoBlockCheckbox.add(new WRLabelHeader(localResources.getString("NODE.CMD_EXTENDED.LABELS.DO_BLOCK_SELECTION.TEXT"), style.getHeaderFontSize(1)), c);

        // chbDoBlock = checkbox
        c.insets = new Insets(0, 0, 0, 0);
        chbDoBlock = new JCheckBox(String.format("%s", localResources.getString("CHECKBOX.DO_BLOCK.TEXT")));
        chbDoBlock.setName(String.format("chbDoBlock#%d", 0));
        chbDoBlock.addActionListener(chbListener);
        c.gridy++;
        pnlDoBlockCheckbox.add(chbDoBlock, c);

        subPanels.add(pnlDoBlockCheckbox);
    }


    /**
     * initActionsPanel
     */
    protected void initActionsPanel() {

        // -- pnlActions
        JPanel pnlActions = new JPanel();

        subPanels.add(pnlActions);
    }

    /**
     * check box action handler
     *
     * @param chb
     * @param elementType
     * @param elementIdx
     * @param isEnabled
     */
    @Override
    public void checkBoxAction(JCheckBox chb, final String elementType, final int elementIdx, boolean isEnabled) {
    }

    /**
     * combo box action handler
     *
     * @param cob
     * @param elementType
     * @param elementIdx
     * @param selectedIndex
     * @param selectedItem
     */
    @Override
    public void comboBoxAction(JComboBox<String> cob, String elementType, int elementIdx, int selectedIndex, String selectedItem) {
    }

    /**
     * buttonAction
     *
     * @param btn
     * @param elementType
     * @param elementIdx
     */
    @Override
    public void buttonAction(JButton btn, final String elementType, final int elementIdx) {
    }

    /**
     * textfieldClickedAction.
     *
     * @param tef
     * @param elementType
     * @param elementIdx
     */
    @Override
    public void textfieldClickedAction(final JTextField tef, final String elementType, final int elementIdx) {
    }

    /**
     * Whether the port combobox shows portId now. A list loaded for a port chosen before the
     * selected one is dropped by the caller; the selected port's own load follows.
     */
    protected boolean isSelectedPort(int portId) {
        Object selected = cobAssignedPort.getSelectedItem();
        return selected instanceof PortOption && ((PortOption) selected).getPortId() == portId;
    }

    /**
     * Load presets for the selected port.
     *
     * This method:
     * 1. Loads the available presets via PresetDirectory using the contribution's daemon address
     * 2. Updates UI combobox with the loaded presets
     *
     * @param portId The port ID
     */
    public void loadPresetsForSelectedPort(int portId) {
        // Guard against duplicate calls for the same port (prevents redundant HTTP requests)
        if (isLoadingPresets && currentlyLoadingPortId == portId) {
            GriplinkLog.debug("[PresetLoad-SKIP] Already loading presets for port " + portId + ", skipping duplicate call (prevents redundant HTTP requests)");
            return;
        }

        currentlyLoadingPortId = portId;
        isLoadingPresets = true;

        GriplinkLog.debug("[VIEW][PRESET] loadPresetsForSelectedPort called on view " +
                        this.getClass().getSimpleName() + " @" + System.identityHashCode(this) +
                        " for portId=" + portId);

        GriplinkProgramNodeCmdExtendedContribution capturedContribution = getContribution();
        if (capturedContribution == null) {
            GriplinkLog.error("[VIEW][PRESET] Cannot load presets - contribution is null");
            // Flags are reset on every early exit so that the next request for this port is not
            // skipped as a duplicate.
            isLoadingPresets = false;
            currentlyLoadingPortId = -1;
            return;
        }

        GriplinkLog.debug("[VIEW][PRESET] Using contribution: " +
                         capturedContribution.getClass().getSimpleName() +
                         " @" + System.identityHashCode(capturedContribution));

        String daemonAddress = capturedContribution.getDaemonAddress();
        if (daemonAddress == null || daemonAddress.isEmpty()) {
            GriplinkLog.error("[VIEW][PRESET] Cannot load presets - no daemon address available");
            isLoadingPresets = false;
            currentlyLoadingPortId = -1;
            return;
        }

        // The callback compares it with the port of the latest load, so a list for a port chosen
        // before is dropped and leaves the flags to the latest load.
        final int loadedPortId = portId;
        PresetDirectory.loadPresetsWithFallback(
            daemonAddress,
            portId,
            8,
            new PresetDirectory.PresetLoadCallback() {
                @Override
                public void onPresetsLoaded(java.util.List presets) {
                    if (currentlyLoadingPortId != loadedPortId) {
                        return;
                    }
                    // Flags are cleared before the update, also when presets is null or empty. In
                    // that case updatePresetCombobox leaves the combobox unchanged.
                    isLoadingPresets = false;
                    currentlyLoadingPortId = -1;
                    GriplinkLog.debug("[PresetLoad-DONE] Loaded " + (presets != null ? presets.size() : 0) +
                                    " presets for port " + loadedPortId);
                    updatePresetCombobox(presets);
                }
            }
        );
    }

    /**
     * Updates the preset combobox (cobAssignedPreset) with the loaded presets.
     * Default implementation updates the standard preset combobox.
     *
     * **Override in subclasses** to update alternative comboboxes.
     *
     * **Selection Persistence**:
     * - Saves the currently selected preset index before update
     * - After update, attempts to restore selection by matching index
     * - If selection cannot be restored, selects first available item
     *
     * @param newPresets List of preset objects (only PresetOption entries are added)
     */
    protected void updatePresetCombobox(java.util.List newPresets) {
        if (cobAssignedPreset == null) {
            GriplinkLog.debug("[VIEW][PRESET] Skipping update - this view has no preset combobox");
            return;
        }

        if (newPresets == null || newPresets.isEmpty()) {
            GriplinkLog.debug("[VIEW][PRESET] Skipping update - no presets provided");
            return;
        }

        // Save current selected index for persistence
        int currentPresetIndex = -1;
        // Read before removeAllItems clears the selection. Matched by getPresetIndex, so preset 5
        // is found again even if it moves to another position.
        Object currentSelection = cobAssignedPreset.getSelectedItem();
        if (currentSelection instanceof PresetOption) {
            currentPresetIndex = ((PresetOption) currentSelection).getPresetIndex();
        }

        GriplinkLog.debug("[VIEW][PRESET] Updating preset combobox: " + newPresets.size() + " presets, current index=" + currentPresetIndex);

        // Remove ActionListener to prevent interference during update
        if (cobListener != null) {
            cobAssignedPreset.removeActionListener(cobListener);
        }

        // Rebuild combobox with new presets
        cobAssignedPreset.removeAllItems();
        for (int i = 0; i < newPresets.size(); i++) {
            Object obj = newPresets.get(i);
            if (obj instanceof PresetOption) {
                cobAssignedPreset.addItem((PresetOption) obj);
            }
        }

        // Attempt to restore selection
        if (currentPresetIndex >= 0) {
            for (int i = 0; i < cobAssignedPreset.getItemCount(); i++) {
                PresetOption option = cobAssignedPreset.getItemAt(i);
                if (option != null && option.getPresetIndex() == currentPresetIndex) {
                    cobAssignedPreset.setSelectedIndex(i);
                    GriplinkLog.debug("[VIEW][PRESET] Restored selection to preset index " + currentPresetIndex);
                    // This early return skips the re-attach at the end of the method, so it
                    // re-attaches here.
                    if (cobListener != null) {
                        cobAssignedPreset.addActionListener(cobListener);
                    }
                    return;
                }
            }
        }

        // Fallback: select first available item
        if (cobAssignedPreset.getItemCount() > 0) {
            cobAssignedPreset.setSelectedIndex(0);
            GriplinkLog.debug("[VIEW][PRESET] Selected first preset (previous selection not found)");
        }

        // Re-attach ActionListener
        if (cobListener != null) {
            cobAssignedPreset.addActionListener(cobListener);
        }
    }
}
