/*
 * Provides the Swing editor for the LED program node. It places a port selector and a preset
 * selector side by side, with a single Test button that asks the device to show the chosen preset.
 * A port change is stored and then reloads the preset list for that port, and a preset change
 * stores the preset index, both under the "led" key. The Test button captures port and preset at
 * click time and validates them in a background worker. The worker then either shows an error
 * dialog or sends a "visualize" command with the preset as a parameter. processActionResult
 * reports a missing or failed result on the event thread.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.torrelin.griplink.impl.common.ActionResult;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.WRButton;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.common.WRLabelHeader;
import com.torrelin.griplink.impl.installation.GriplinkInstallationNodeContribution;
import com.torrelin.griplink.impl.program.api.PortOption;
import com.torrelin.griplink.impl.program.api.PresetOption;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedView;
import com.torrelin.griplink.impl.style.Style;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
* GRIPLINK LED Node - View
*/
public class GriplinkProgramNodeLedView 
    extends GriplinkProgramNodeCmdExtendedView 
    implements SwingProgramNodeView<GriplinkProgramNodeLedContribution> {

    /**
     * Set only in buildUI; every callback reaches the contribution through it, so buildUI must run
     * before any event is handled.
     */
    private ContributionProvider<GriplinkProgramNodeLedContribution> programNode;

    /**
     * Same "led" key as GriplinkProgramNodeLedContribution uses, so both sides address the same
     * stored port and preset.
     */
    private static final String DATA_MODEL_IDENTIFIER = "led";

    public GriplinkProgramNodeLedView(Style style) {
        super(style);
    }

    @Override
    public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeLedContribution> programNode) {

        this.programNode = programNode;

        // The panel name and flag go to the inherited builder, which calls the init hooks of this
        // class.
        buildCmdExtendedUI(panelMainFrame, "pnlLed", false);
    }

    @Override
    public void initExplanationPanel() {
        JPanel pnlExplanation = new JPanel();
        pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));

        // The text is wrapped in HTML for the label; the note below uses the same markup in blue
        // italics after a 10-pixel gap.
        pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>", 
            localResources.getString("NODE.LED.EXPLANATION.TEXT"))));

        pnlExplanation.add(Box.createRigidArea(new Dimension(0, 10)));
        pnlExplanation.add(new WRLabel(String.format("<html><p style=\"color: blue;\"><i>%s</i></p></html>", 
            localResources.getString("NODE.LED.LABELS.NOTE_COMPATIBLE_DEVICES.TEXT"))));

        // Index 0 keeps the explanation ahead of every other sub-panel.
        subPanels.add(0, pnlExplanation);
    }

    @Override
    protected void initParamsSelectionPanel() {

        // Zero rows and two columns place the port and preset selectors side by side, 10 pixels
        // apart.
        GridLayout grlGridLayout = new GridLayout(0,2);

        JPanel pnlPortSelection = initPortSelectionPanel();
        JPanel pnlPresetSelection = initPresetSelectionPanel();

        JPanel pnlParamsSelection = new JPanel();
        grlGridLayout.setVgap(5);
        grlGridLayout.setHgap(10);
        pnlParamsSelection.setLayout(grlGridLayout);

        pnlParamsSelection.add(pnlPortSelection);
        pnlParamsSelection.add(pnlPresetSelection);

        subPanels.add(pnlParamsSelection);
    }

    @Override
    protected JPanel initPresetSelectionPanel() {
        GridBagConstraints c = new GridBagConstraints();
        
        JPanel pnlPanel = new JPanel();
        pnlPanel.setLayout(new GridBagLayout());

        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1.0;

        c.gridx = 0;
        c.gridy = 0;

        pnlPanel.add((new WRLabelHeader(localResources.getString("NODE.LED.LABELS.LED_PRESET_SELECTION.TEXT"),
            style.getHeaderFontSize(1))), c);

        // Insets are reset to zero so only the header keeps its 10-pixel bottom gap.
        c.insets = new Insets(0, 0, 0, 0);
        // Adds eight options built from the values 0 to 7, then fills the combo from everything in
        // alPresets.
        for (int preset=0; preset<8; preset++) {
            alPresets.add(new PresetOption(preset));
        }
        
        cobAssignedPreset = new JComboBox<>(alPresets.toArray(new PresetOption[0]));

        // The "cobAssignedPreset" prefix is the type comboBoxAction tests for.
        cobAssignedPreset.setName(String.format("cobAssignedPreset#%d", 0));
        cobAssignedPreset.addActionListener(cobListener);

        c.gridy++;
        pnlPanel.add(cobAssignedPreset, c);
        
        return pnlPanel;
    }

    @Override
    protected void initActionsPanel() {
        
        GridBagConstraints c = new GridBagConstraints();
        
        JPanel pnlActions = new JPanel();
        pnlActions.setLayout(new GridBagLayout());

        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1.0;

        c.gridx = 0;
        c.gridy = 0;

        pnlActions.add((new WRLabelHeader(localResources.getString("EXPRESSIONS.DEVICE_ACTIONS"),
            style.getHeaderFontSize(1))), c);

        JPanel pnlButtons = new JPanel();

        // A single column lets the one Test button span the panel width.
        GridLayout grlGridlayout = new GridLayout(0, 1, 5, 5);
        pnlButtons.setLayout(grlGridlayout);

        WRButton wrbButton = new WRButton(localResources.getString("BUTTON.TEST.TEXT"));
        // "btnTest" is the only type buttonAction handles; any other name is logged as invalid.
        wrbButton.setName(String.format("btnTest#%d", 0));
        wrbButton.addActionListener(btnListener);
        pnlButtons.add(wrbButton);

        c.gridy++;
        pnlActions.add(pnlButtons, c);

        subPanels.add(pnlActions);
    }

    public void openGUI() {
        
    }

    // Callback functions

    @Override
    public void comboBoxAction(JComboBox<String> cob, String elementType, int elementIdx, int selectedIndex, String selectedItem) {

        if (elementType.equals("cobAssignedPort")) {
            try {
                // Reads the selection from the combo field because its entries are PortOption
                // objects; a null or non-port item is skipped.
                Object selected = cobAssignedPort.getSelectedItem();
                if (selected instanceof PortOption) {
                    PortOption port = (PortOption) selected;
                    programNode.get().setAssignedPort(DATA_MODEL_IDENTIFIER, port.getPortId());
                    // The port is stored first, then the preset list is rebuilt for that port id,
                    // the same method the contribution's triggerPresetLoad calls.
                    loadPresetsForSelectedPort(port.getPortId());
                }
            }
            catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set selected port in data model");
            }
        }
        else if (elementType.equals("cobAssignedPreset")) {
            try {
                // Stores the preset index of the chosen PresetOption; any other item is ignored
                // and exceptions are only logged.
                Object selected = cobAssignedPreset.getSelectedItem();
                if (selected instanceof PresetOption) {
                    PresetOption preset = (PresetOption) selected;
                    programNode.get().setAssignedPreset(DATA_MODEL_IDENTIFIER, preset.getPresetIndex());
                }
            }
            catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set selected preset in data model");
            }
        }
        else {
            GriplinkLog.error(String.format(
                "[LED][VIEW] ComboBox Action: Invalid type '%s'", elementType));            
        }
    }

    @Override
    public void buttonAction(JButton btn, String elementType, int elementIdx) {

        // Installation, port and preset are read on the event thread at click time, so the worker
        // uses these captured values even if the selection changes before it runs.
        final GriplinkInstallationNodeContribution installation = programNode.get().getInstallation();
        final GriplinkProgramNodeCmdExtendedView view = this;

        final int port = programNode.get().getAssignedPort(DATA_MODEL_IDENTIFIER);

        final int preset = programNode.get().getAssignedPreset(DATA_MODEL_IDENTIFIER);

        final LinkedHashMap<String,String> params = new LinkedHashMap<>();

        if (elementType.equals("btnTest")) {
            SwingWorker<Void, Void> swWorker = new SwingWorker<Void, Void>() {
                @Override
                public Void doInBackground() {
                    // Checks run in order: a negative port shows the invalid-port dialog without
                    // checking the preset, a negative preset shows the invalid-preset dialog, and
                    // only when both are valid is the command sent.
                    if (port < 0) {
                        // The dialog is posted with invokeLater because doInBackground runs off
                        // the event thread.
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(null, localResources.getString("MESSAGES.INVALID_PORT.TEXT"), 
                                    localResources.getString("MESSAGES.INVALID_PORT.TITLE"), JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                    else if (preset < 0) {
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(null, localResources.getString("MESSAGES.INVALID_PRESET.TEXT"),
                                    localResources.getString("MESSAGES.INVALID_PRESET.TITLE"), JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                    else {
                        // The preset is sent as decimal text, so preset 3 becomes the entry
                        // "preset" -> "3".
                        params.put("preset", String.format("%d", preset));
                        // Sends the "visualize" command to the device on the chosen port, with
                        // this view as the last argument.
                        installation.performDeviceCmd(port, "visualize", params, view);
                    }
                    
                    return null;
                }
            };
            swWorker.execute();
        }
        else {
            GriplinkLog.error(String.format(
                "[LED][VIEW] Button Action: Invalid type '%s'", elementType));            
        }
    }

    @Override
    public void processActionResult(final ActionResult actionResult) {
        // Results may come from a worker thread, so the dialogs are shown on the event thread;
        // status 0 shows nothing, and null or nonzero status shows an error.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (actionResult == null) {
                    JOptionPane.showMessageDialog(null, String.format("%s %s", localResources.getString("MESSAGES.ACTION.FAILED.TEXT"),
                        localResources.getString("MESSAGES.CHECK_GRIPLINK_CONNECTION.TEXT")), 
                        localResources.getString("MESSAGES.ACTION.FAILED.TITLE"), JOptionPane.ERROR_MESSAGE);
                }
                else if (actionResult.status != 0) {
                    JOptionPane.showMessageDialog(null, String.format("%s %s", localResources.getString("MESSAGES.ACTION.FAILED.TEXT"),
                        actionResult.errormsg), 
                        localResources.getString("MESSAGES.ACTION.FAILED.TITLE"), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }
}
