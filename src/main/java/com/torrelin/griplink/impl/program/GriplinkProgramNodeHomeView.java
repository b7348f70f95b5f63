/*
 * Provides the Swing editor for the HOME program node. It offers a port selector and Home, Enable
 * and Disable buttons, each of which sends its matching command to the device on the chosen port.
 * buildUI stores the contribution provider and hands layout to the inherited builder, and the init
 * hooks below add the explanation, parameter and action panels to subPanels. A port choice is
 * written to the contribution under the "home" key. Each button starts a background worker that
 * reads that port and calls the installation's performDeviceCmd, and processActionResult turns a
 * missing or failed result into an error dialog on the event thread.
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
* GRIPLINK HOME Node - View
*/
public class GriplinkProgramNodeHomeView 
    extends GriplinkProgramNodeCmdExtendedView 
    implements SwingProgramNodeView<GriplinkProgramNodeHomeContribution> {

    /**
     * Set only in buildUI, and every callback below reaches the contribution through it, so
     * buildUI must run before any combo or button event is handled.
     */
    private ContributionProvider<GriplinkProgramNodeHomeContribution> programNode;

    /**
     * Key passed to both setAssignedPort and getAssignedPort, so the stored port is written and
     * read back under the same name.
     */
    private static final String DATA_MODEL_IDENTIFIER = "home";

    public GriplinkProgramNodeHomeView(Style style) {
        super(style);
    }

    @Override
    public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeHomeContribution> programNode) {

        this.programNode = programNode;

        // The panel name and flag go straight to the inherited builder, which drives the init
        // hooks of this class.
        buildCmdExtendedUI(panelMainFrame, "pnlHome", false);
    }

    @Override
    public void initExplanationPanel() {
        JPanel pnlExplanation = new JPanel();
        pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));

        // The text is wrapped in an HTML paragraph for the label; the second label uses the same
        // markup to show its note in blue italics after a 10-pixel vertical gap.
        pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>", 
            localResources.getString("NODE.HOME.EXPLANATION.TEXT"))));

        pnlExplanation.add(Box.createRigidArea(new Dimension(0, 10)));
        pnlExplanation.add(new WRLabel(String.format("<html><p style=\"color: blue;\"><i>%s</i></p></html>", 
            localResources.getString("NODE.HOME.LABELS.NOTE_COMPATIBLE_DEVICES.TEXT"))));

        // Inserted at index 0 so the explanation comes before any panel already in subPanels,
        // whatever order the hooks run in.
        subPanels.add(0, pnlExplanation);
    }

    @Override
    protected void initParamsSelectionPanel() {
        // Zero rows and one column let the grid grow one row per added panel; here it holds only
        // the port selector.
        JPanel pnlParams = new JPanel(new GridLayout(0, 1, 10, 5));

        pnlParams.add(initPortSelectionPanel());

        subPanels.add(pnlParams);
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

        // Row 0 holds the header, and the 10-pixel bottom inset set above separates it from the
        // button row added at row 1.
        pnlActions.add((new WRLabelHeader(localResources.getString("EXPRESSIONS.DEVICE_ACTIONS"),
            style.getHeaderFontSize(1))), c);

        JPanel pnlButtons = new JPanel();

        // Three columns, so the three buttons below share a single row with 5-pixel gaps.
        GridLayout grlGridlayout = new GridLayout(0, 3, 5, 5);
        pnlButtons.setLayout(grlGridlayout);

        WRButton wrbButton = new WRButton(localResources.getString("BUTTON.HOME.TEXT"));
        // The "btnHome" prefix of this name is the same string buttonAction tests for, so renaming
        // one without the other sends the click to the invalid-type log.
        wrbButton.setName(String.format("btnHome#%d", 0));
        wrbButton.addActionListener(btnListener);
        pnlButtons.add(wrbButton);

        wrbButton = new WRButton(localResources.getString("BUTTON.ENABLE.TEXT"));
        wrbButton.setName(String.format("btnEnable#%d", 0));
        wrbButton.addActionListener(btnListener);
        pnlButtons.add(wrbButton);

        wrbButton = new WRButton(localResources.getString("BUTTON.DISABLE.TEXT"));
        wrbButton.setName(String.format("btnDisable#%d", 0));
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
                // Reads the item from the combo field rather than the String parameter because the
                // entries are PortOption objects; the instanceof test skips a null or non-port
                // selection.
                Object selected = cobAssignedPort.getSelectedItem();
                if (selected instanceof PortOption) {
                    PortOption port = (PortOption) selected;
                    programNode.get().setAssignedPort(DATA_MODEL_IDENTIFIER, port.getPortId());
                }
            }
            catch (Exception exc) {
                // Failures are logged and not rethrown, so the event handler still returns
                // normally.
                GriplinkLog.logException(exc, "Failed to set selected port in data model");
            }
        }
        else {
            // Only "cobAssignedPort" exists in this view, so any other type is logged as an error.
            GriplinkLog.error(String.format(
                "[HOME][VIEW] ComboBox Action: Invalid type '%s'", elementType));            
        }
    }

    @Override
    public void buttonAction(JButton btn, String elementType, int elementIdx) {

        if (elementType.equals("btnHome")) {
            // Each button type maps to one lower-case command string handed to multiCommandAction.
            multiCommandAction("home");
        }
        else if (elementType.equals("btnEnable")) {
            multiCommandAction("enable");
        }
        else if (elementType.equals("btnDisable")) {
            multiCommandAction("disable");
        }        
        else {
            GriplinkLog.error(String.format(
                "[HOME][VIEW] Button Action: Invalid type '%s'", elementType));            
        }
    }

    private void multiCommandAction(String command) {
        // The installation is fetched on the calling thread, but the port is read later inside the
        // worker, so the port stored at the moment the worker runs is the one used.
        final GriplinkInstallationNodeContribution installation = programNode.get().getInstallation();
        final GriplinkProgramNodeCmdExtendedView view = this;
        // Stays empty because these three commands are sent without parameters.
        final LinkedHashMap<String,String> params = new LinkedHashMap<>();

        SwingWorker<Void, Void> swWorker = new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() {

                int port = programNode.get().getAssignedPort(DATA_MODEL_IDENTIFIER);
                // A negative port, such as the unset value -1, means nothing is sent and no
                // message is shown.
                if (port > -1) {
                    // Runs inside doInBackground, off the Swing event thread, so a slow device
                    // call does not freeze the editor.
                    installation.performDeviceCmd(port, command, params, view);
                }

                return null;
            }
        };
        swWorker.execute();
    }

    @Override
    public void processActionResult(final ActionResult actionResult) {
        // Results can arrive from the worker thread, so the dialog work is posted to the event
        // thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // A null result is reported as a connection problem, any nonzero status shows the
                // result's errormsg, and status 0 shows nothing.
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
