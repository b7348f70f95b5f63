/*
 * Swing view for the multi-release program node. buildUI stores the contribution provider and lets
 * the base class lay out the panels, adding an explanation panel and a row of Home/Grip/Release
 * buttons. Check box and combo box events write port selection, wait flag and preset into the
 * contribution under the "multirelease" key. Button clicks read those values back and run device
 * commands on background SwingWorkers, and processActionResult reports failures in dialogs.
 * buildUI must run before any event handler, because every handler reaches the model through the
 * stored programNode.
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
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdActionView;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdMultiExtendedView;
import com.torrelin.griplink.impl.style.Style;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class GriplinkProgramNodeMultireleaseView extends GriplinkProgramNodeCmdMultiExtendedView implements
    SwingProgramNodeView<GriplinkProgramNodeMultireleaseContribution> {

    // Contribution provider representing the URCap contribution model
    private ContributionProvider<GriplinkProgramNodeMultireleaseContribution>   programNode;

    /**
     * Key passed to every contribution getter and setter, so this node's ports, preset and wait
     * flag are stored apart from other node kinds' entries (the release contribution uses
     * "release").
     */
    final private static String DATA_MODEL_IDENTIFIER = "multirelease";

    //=================================================================
    // Constructor
    //-----------------------------------------------------------------
    public GriplinkProgramNodeMultireleaseView(Style style) {
        super(style);
    }

    //=================================================================
    // Build the UI
    //-----------------------------------------------------------------
    @Override
    public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeMultireleaseContribution> programNode) {

        // Store the contribution provider object to allow the view to interact with the contribution model (command model)
        this.programNode = programNode;

        // Set the name of the header panel (additional menu items)
        panelPortsSelectionTitle = localResources.getString("EXPRESSIONS.SELECTED_PORTS");

        // Call the base class to build the UI
        buildCmdMultiExtendedUI(panelMainFrame,"pnlMultirelease",true);
    }
    //=================================================================

    @Override
    public void initExplanationPanel() {

        // add the explanation text
        JPanel pnlExplanation = new JPanel();

        // Y_AXIS stacks the explanation, the spacer and the note top to bottom.
        pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));

        // Wrapping the localized text in HTML lets the label break it across several lines instead
        // of one long line.
        pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>",localResources.getString("NODE.MRELEASE.EXPLANATION.TEXT"))));

        // add some spacing in between explanation and note
        pnlExplanation.add(Box.createRigidArea(new Dimension(0,10)));

        // Inline CSS shows the note in blue italics, so it stands apart from the explanation above
        // it.
        pnlExplanation.add(new WRLabel(String.format("<html><p style=\"color: blue;\"><i>%s</i></p></html>",localResources.getString("NODE.MRELEASE.LABELS.NOTE_VALID_GRIP_PRESET.TEXT"))));

        // add the panel to the top of the list
        subPanels.add(0, pnlExplanation);
    }

    /**
     * Builds a header row and a three-column button row, then appends them after the explanation
     * panel, which initExplanationPanel put at index 0. Each button name's part before '#' matches
     * an elementType string that buttonAction checks.
     */
    @Override
    protected void initActionsPanel() {

        // Local Variables
        //-----------------
        GridBagConstraints  c = new GridBagConstraints();
        JPanel              pnlActions;
        JPanel              pnlButtons;
        GridLayout          grlGridlayout;
        WRButton            wrbButton;
        //-----------------


        pnlActions = new JPanel();
        pnlActions.setLayout(new GridBagLayout());

        // Horizontal fill with weightx 1.0 stretches each row to the panel width. The 10 px bottom
        // inset separates the rows.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,0,10,0);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        pnlActions.add(new WRLabelHeader(localResources.getString("EXPRESSIONS.DEVICE_ACTIONS"), style.getHeaderFontSize(1)), c);

        pnlButtons = new JPanel();
        // Zero rows lets GridLayout add rows as needed, with three columns and 5 px gaps, so the
        // three buttons sit in one row.
        grlGridlayout = new GridLayout(0,3,5,5);

        pnlButtons.setLayout(grlGridlayout);

        wrbButton = new WRButton(localResources.getString("BUTTON.HOME.TEXT"));
        // Index 0 is used because this node has only one set of action buttons.
        wrbButton.setName(String.format("btnHome#%d",0));
        wrbButton.addActionListener(btnListener);
        pnlButtons.add(wrbButton);

        wrbButton = new WRButton(localResources.getString("BUTTON.GRIP.TEXT"));
        wrbButton.setName(String.format("btnGrip#%d",0));
        wrbButton.addActionListener(btnListener);
        pnlButtons.add(wrbButton);

        wrbButton = new WRButton(localResources.getString("BUTTON.RELEASE.TEXT"));
        wrbButton.setName(String.format("btnRelease#%d",0));
        wrbButton.addActionListener(btnListener);
        pnlButtons.add(wrbButton);


        // The same constraints are reused and only the row moves down, placing the buttons under
        // the header.
        c.gridy++;
        pnlActions.add(pnlButtons, c);

        subPanels.add(pnlActions);
    }


    //=================================================================
    // Open the GUI (restore the model) - nothing to do here
    //-----------------------------------------------------------------
    public void openGUI() {
    }
    //=================================================================

    @Override
    public void checkBoxAction(JCheckBox chb, String elementType, int elementIdx, boolean isEnabled) {

        // For port check boxes elementIdx is the port number; the wait-state flag ignores it.
        // Model exceptions are logged and not rethrown, so the UI keeps running while the model
        // keeps its old value.
        if ( elementType.equals("chbPortSelection") ) {
            try {
                programNode.get().setPortSelected(DATA_MODEL_IDENTIFIER,elementIdx,isEnabled);
            } catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set selected port in data model");
            }
        } else if ( elementType.equals("chbMWaitforState") ) {
            try {
                programNode.get().setWstrEnabled(DATA_MODEL_IDENTIFIER,isEnabled);
            } catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set MWAITFOR state in data model");
            }
        } else {
            // Unrecognized element types are only logged and change nothing.
            GriplinkLog.println(String.format("Multirelease View CheckBox Action: Invalid type '%s'",elementType));
        }
    }

    @Override
    public void comboBoxAction(JComboBox<String> cob, String elementType, int elementIdx, int selectedIndex, String selectedItem) {
        // The combo's selectedIndex is stored directly as the preset number; elementIdx is not
        // used.
        if ( elementType.equals("cobAssignedPreset") ) {
            try {
                programNode.get().setAssignedPreset(DATA_MODEL_IDENTIFIER,selectedIndex);
            } catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set selected preset in data model");
            }
        } else {
            GriplinkLog.println(String.format("Multirelease View ComboBox Action: Invalid type '%s'",elementType));
        }
    }

    //=================================================================
    // Handle Button Actions
    //-----------------------------------------------------------------
    @Override
    public void buttonAction(JButton btn, String elementType, int elementIdx) {

        //-------------------------
        // Local Variables
        //-------------------------
        // The installation node that performs the device commands.
        final GriplinkInstallationNodeContribution installation = programNode.get().getInstallation();

        // The view object to give to performing installation action.
        final GriplinkProgramNodeCmdActionView view = this;

        // the factor to combine selected per-gripper devices into one bitmask
        int factor = 1;

        // convert selected ports into a bit mask to be able to pass in to the
        // grip and release commands
        int selectedPortsTmp = 0;

        // convert selected ports into an integer array to also use in the home cmd
        final int[] selectedPorts = new int[32];
        Arrays.fill(selectedPorts, 0);

        // Builds the same selection two ways: a bitmask where bit n is set for selected port n,
        // and a 0/1 array. Example: ports 0 and 2 selected gives 1 + 4 = 5. At port 31, factor has
        // wrapped to Integer.MIN_VALUE, so selecting that port makes the mask negative.
        for ( int port = 0; port < 32; port++ ) {
            selectedPortsTmp += programNode.get().getPortSelected(DATA_MODEL_IDENTIFIER, port) ? factor : 0;
            selectedPorts[port] = programNode.get().getPortSelected(DATA_MODEL_IDENTIFIER, port) ? 1 : 0;
            factor *= 2;
        }
        // The anonymous workers below can only capture final locals, so the accumulated mask is
        // copied into one.
        final int selectedPortsInt = selectedPortsTmp;

        // get the command parameters to run the command
        final int preset = programNode.get().getAssignedPreset(DATA_MODEL_IDENTIFIER);

        // Stays empty for Home; Grip and Release fill it inside their workers just before sending.
        final LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();


        // Home sends one "home" command per selected port, in ascending port order, one after
        // another on a single worker. It needs no preset, so it skips the preset check.
        if ( elementType.equals("btnHome") ) {
            // Device commands run in doInBackground, off the event dispatch thread, so the UI
            // stays responsive while they execute.
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

                @Override
                public Void doInBackground() {
                    for ( int port = 0; port < 32; port++ ) {
                        if ( selectedPorts[port] == 1 ) {
                            installation.performDeviceCmd(port, "home", params, view);
                        }
                    }

                    return null;
                }
            };
            worker.execute();
        }
        else if ( elementType.equals("btnGrip") ) {
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

                @Override
                public Void doInBackground() {
                    // A negative preset means none is assigned, the same test the release
                    // contribution's isDefined uses. The warning dialog is posted to the event
                    // dispatch thread because Swing components must be created there.
                    if ( preset < 0 ) {

                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(null,localResources.getString("MESSAGES.INVALID_PRESET.TEXT"),localResources.getString("MESSAGES.INVALID_PRESET.TITLE"), JOptionPane.OK_OPTION);
                            }
                        });

                    } else {

                        // 1. set the parameters
                        params.put("ports",String.format("%d",selectedPortsInt));
                        // Values are sent as decimal strings, for example mask 5 and preset 2 give
                        // ports "5" and preset "2". Port -1 is passed because the ports travel in
                        // the mask instead of a single index.
                        params.put("preset",String.format("%d",preset));

                        // 2. start the action
                        installation.performDeviceCmd(-1,"mgrip",params,view);
                    }

                    return null;
                }
            };
            worker.execute();
        }
        else if ( elementType.equals("btnRelease") ) {
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

                @Override
                public Void doInBackground() {
                    // Same flow as Grip: a preset check, then a single masked command, but named
                    // "mrelease".
                    if ( preset < 0 ) {

                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(null,localResources.getString("MESSAGES.INVALID_PRESET.TEXT"),localResources.getString("MESSAGES.INVALID_PRESET.TITLE"), JOptionPane.OK_OPTION);
                            }
                        });

                    } else {

                        // 1. set the parameters
                        params.put("ports",String.format("%d",selectedPortsInt));
                        params.put("preset",String.format("%d",preset));

                        // 2. start the action
                        installation.performDeviceCmd(-1,"mrelease",params,view);
                    }

                    return null;
                }
            };
            worker.execute();
        } else {
            // An unknown button type only logs; no worker is started.
            GriplinkLog.println(String.format("Multirelease View Button Action: Invalid type '%s'",elementType));
        }
    }
    //=================================================================

    @Override
    public void processActionResult(final ActionResult actionResult) {
        // The dialogs are posted to the event dispatch thread, so this method can be called from
        // any thread, such as the workers started in buttonAction.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A null result gets the connection-check hint, and a nonzero status shows the
                // device's error message. Status 0 shows nothing.
                if ( actionResult == null ) {
                    JOptionPane.showMessageDialog(null,String.format("%s %s", localResources.getString("MESSAGES.ACTION.FAILED.TEXT"),localResources.getString("MESSAGES.CHECK_GRIPLINK_CONNECTION.TEXT")),localResources.getString("MESSAGES.ACTION.FAILED.TITLE"), JOptionPane.OK_OPTION);
                } else if ( actionResult.status != 0 ) {
                    JOptionPane.showMessageDialog(null,String.format("%s %s", localResources.getString("MESSAGES.ACTION.FAILED.TEXT"),actionResult.errormsg),localResources.getString("MESSAGES.ACTION.FAILED.TITLE"), JOptionPane.OK_OPTION);
                }
            }
        });
    }
}
