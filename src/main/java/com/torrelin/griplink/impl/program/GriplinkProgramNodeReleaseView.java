/*
 * Swing view for the release program node, which builds its panels through the inherited
 * buildCmdExtendedUI and handles the events of those panels. The three init methods fill the
 * shared subPanels list: the explanation panel goes to the front, and the parameter and action
 * panels go to the end. The combo box and check box handlers write the user's choices into the
 * node's data model under the "release" prefix. The button handler reads the saved port and
 * preset, then sends a device command to the installation on a SwingWorker thread. Command results
 * arrive in processActionResult, which reports failures in dialogs on the Swing event thread.
 * buildUI must run before any handler, because every handler reaches the contribution through the
 * programNode field it sets.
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
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdActionView;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Swing view for the release node, parameterised on the contribution whose data model it reads and
 * writes.
 */
public class GriplinkProgramNodeReleaseView extends GriplinkProgramNodeCmdExtendedView implements SwingProgramNodeView<GriplinkProgramNodeReleaseContribution>{
    /** Program node content structure */
    private ContributionProvider<GriplinkProgramNodeReleaseContribution> programNode;

    /**
     * Key prefix passed to every contribution getter and setter, so this node's port, preset and
     * do_block values live under "release"-prefixed entries.
     */
    private static final String DATA_MODEL_IDENTIFIER = "release";

    public GriplinkProgramNodeReleaseView(Style style){
        super(style);
    }

    public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeReleaseContribution> programNode) {
        // Stored before the GUI is built, so the listeners that are attached can reach the
        // contribution through programNode.get().
        this.programNode = programNode;

        // build the GUI itself inclusive the event listeners for the different GUI elements
        this.buildCmdExtendedUI(panelMainFrame, "pnlRelease", false, true);
    }

    /**
     * Init the panel for the explanation label
     */
    @Override
    public void initExplanationPanel(){
        // A vertical BoxLayout stacks the explanation text, a 10-pixel spacer and the blue italic
        // note one below the other.
        JPanel pnlExplanation = new JPanel();
        pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
        // Wrapping the localized text in an HTML paragraph lets the label break long text over
        // several lines instead of clipping it.
        pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>", this.localResources.getString("NODE.RELEASE.EXPLANATION.TEXT"))));
        pnlExplanation.add(Box.createRigidArea(new Dimension(0,10)));
        pnlExplanation.add(new WRLabel(String.format("<html><p style=\"color: blue;\"><i>%s</i></p></html>", this.localResources.getString("NODE.RELEASE.LABELS.NOTE_VALID_GRIP_PRESET.TEXT"))));

        // Inserting at index 0 places the explanation ahead of any panel already in subPanels,
        // whatever order the init methods run in.
        this.subPanels.add(0, pnlExplanation);
    }

    /**
     * Init the panel for selecting the parameters values, e.g. port and preset
     */
    @Override
    protected void initParamsSelectionPanel(){
        // With zero rows and two columns, the grid adds rows as needed, so the port panel and the
        // preset panel sit side by side in one row.
        GridLayout grlGridLayout = new GridLayout(0,2);

        JPanel pnlPortSelection = this.initPortSelectionPanel();
        JPanel pnlPresetSelection = this.initPresetSelectionPanel();

        JPanel pnlParamsSelection = new JPanel();
        grlGridLayout.setVgap(5);
        grlGridLayout.setHgap(10);
        pnlParamsSelection.setLayout(grlGridLayout);

        pnlParamsSelection.add(pnlPortSelection);
        pnlParamsSelection.add(pnlPresetSelection);

        // Appended at the end, so it follows the explanation panel in subPanels.
        this.subPanels.add(pnlParamsSelection);
    }

    /**
     * Init the panel for the actions that can be performed e.g. home, enable, disable
     */
    @Override
    protected void initActionsPanel(){
        // One constraints object is reused for both rows; only gridy changes between the headline
        // and the button grid.
        GridBagConstraints c = new GridBagConstraints();
        JPanel pnlActions = new JPanel();
        pnlActions.setLayout(new GridBagLayout());

        // Headline
        c.fill = GridBagConstraints.HORIZONTAL;
        // The 10-pixel bottom inset separates the headline from the buttons, and because the
        // constraints are reused it also applies below the button grid.
        c.insets = new Insets(0,0,10,0);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        pnlActions.add(new WRLabelHeader(this.localResources.getString("EXPRESSIONS.DEVICE_ACTIONS"), this.style.getHeaderFontSize(1)), c);

        // Buttons
        JPanel pnlButtons = new JPanel();
        // Three columns with 5-pixel gaps, so the five buttons fill two rows: home, enable,
        // disable, then grip, release.
        GridLayout grlGridlayout = new GridLayout(0,3, 5, 5);
        pnlButtons.setLayout(grlGridlayout);

        WRButton wrbButton;

        // Home button
        wrbButton = new WRButton(this.localResources.getString("BUTTON.HOME.TEXT"));
        // Names follow the "type#index" pattern, and buttonAction dispatches on the type part,
        // here "btnHome"; all five buttons use index 0.
        wrbButton.setName(String.format("btnHome#%d", 0));
        wrbButton.addActionListener(this.btnListener);
        pnlButtons.add(wrbButton);

        // enable button
        wrbButton = new WRButton(this.localResources.getString("BUTTON.ENABLE.TEXT"));
        wrbButton.setName(String.format("btnEnable#%d", 0));
        wrbButton.addActionListener(this.btnListener);
        pnlButtons.add(wrbButton);

        // disable button
        wrbButton = new WRButton(this.localResources.getString("BUTTON.DISABLE.TEXT"));
        wrbButton.setName(String.format("btnDisable#%d", 0));
        wrbButton.addActionListener(this.btnListener);
        pnlButtons.add(wrbButton);

        // grip button
        wrbButton = new WRButton(this.localResources.getString("BUTTON.GRIP.TEXT"));
        wrbButton.setName(String.format("btnGrip#%d", 0));
        wrbButton.addActionListener(this.btnListener);
        pnlButtons.add(wrbButton);

        // release button
        wrbButton = new WRButton(this.localResources.getString("BUTTON.RELEASE.TEXT"));
        wrbButton.setName(String.format("btnRelease#%d", 0));
        wrbButton.addActionListener(this.btnListener);
        pnlButtons.add(wrbButton);

        // Moves to row 1, so the button grid sits under the headline while keeping the horizontal
        // fill and full width weight.
        c.gridy++;
        pnlActions.add(pnlButtons, c);

        this.subPanels.add(pnlActions);
    }


    /**
     * No view-side work is done when the node is opened.
     */
    public void openGUI() {
        // Nothing to do here
    }

    @Override
    public void checkBoxAction(JCheckBox chb, String elementType, int elementIdx, boolean isEnabled){
        // Only the "chbDoBlock" type is handled; any other type is logged as invalid and ignored.
        if(elementType.equals("chbDoBlock")){
            try{
                this.programNode.get().setDoBlockEnabled(GriplinkProgramNodeReleaseView.DATA_MODEL_IDENTIFIER, isEnabled);

            } catch(Exception exc){
                // A failure is logged and swallowed, so an exception from the data model never
                // propagates into Swing event handling.
                GriplinkLog.logException(exc, "Failed to set do_block in data model");
                return;
            }
        } else {
            GriplinkLog.error(String.format("[RELEASE][VIEW] CheckBox Action: Invalid type '%s'", elementType));
            return;
        }
    }

    /**
     * Event listener for the combo boxes.
     */
    @Override
    public void comboBoxAction(JComboBox<String> cob, String elementType, int elementIdx, int selectedIndex, String selectedItem){

        // The selection is read from the cobAssignedPort field, not from the cob argument; items
        // that are not a PortOption, including null, are skipped without writing anything.
        if(elementType.equals("cobAssignedPort")){
            try {
                Object selected = this.cobAssignedPort.getSelectedItem();
                if (selected instanceof PortOption) {
                    PortOption port = (PortOption) selected;
                    this.programNode.get().setAssignedPort(GriplinkProgramNodeReleaseView.DATA_MODEL_IDENTIFIER, port.getPortId());
                    // Runs after the port is stored, so the preset list is reloaded for the newly
                    // chosen port.
                    this.loadPresetsForSelectedPort(port.getPortId());
                }
            } catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set selected port in data model");
                return;
            }
        }
        else if(elementType.equals("cobAssignedPreset")){
            try {
                Object selected = this.cobAssignedPreset.getSelectedItem();
                if (selected instanceof PresetOption) {
                    PresetOption preset = (PresetOption) selected;
                    // The preset's own index is saved, not the combo box position, so the data
                    // model keeps the preset number even if list positions differ.
                    this.programNode.get().setAssignedPreset(GriplinkProgramNodeReleaseView.DATA_MODEL_IDENTIFIER, preset.getPresetIndex());

                }
            } catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set selected preset in data model");
                return;
            }
        }
        else{
            GriplinkLog.error(String.format("[RELEASE][VIEW] ComboBox Action: Invalid type '%s'", elementType));
            return;
        }
    }

    /**
     * Event listener for the buttons
     */
    @Override
    public void buttonAction(JButton btn, String elementType, int elementIdx){
        // The port and preset are read once on the event thread, before any worker starts, so the
        // command uses the values saved at click time.
        final GriplinkInstallationNodeContribution installation = this.programNode.get().getInstallation();
        final GriplinkProgramNodeCmdActionView view = GriplinkProgramNodeReleaseView.this;
        final int port = this.programNode.get().getAssignedPort(GriplinkProgramNodeReleaseView.DATA_MODEL_IDENTIFIER);
        final int preset = this.programNode.get().getAssignedPreset(GriplinkProgramNodeReleaseView.DATA_MODEL_IDENTIFIER);
        // A fresh map for each click; only grip and release put an entry into it, and the other
        // commands send it empty.
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();

        if (elementType.equals("btnHome")) {
            // The device command runs in doInBackground, off the event thread, so the UI stays
            // responsive while the installation talks to the device.
            new SwingWorker<Void, Void>() {
                @Override
                public Void doInBackground() {
                    // A negative port counts as unassigned: an error dialog is queued and no
                    // command is sent.
                    if(port < 0){
                        // The dialog is posted to the event queue because Swing components must be
                        // created on the event dispatch thread, not on the worker thread.
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(null, GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PORT.TEXT"), GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PORT.TITLE"), JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        });
                        return null;
                    } else {
                        // Sends "home" with the empty params map, passing this view, captured as
                        // view, along with the command.
                        installation.performDeviceCmd(port, "home", params, view);
                        return null;
                    }
                }
            }.execute();
        }
        else if (elementType.equals("btnEnable")) {
            new SwingWorker<Void, Void>() {
                @Override
                public Void doInBackground() {
                    if(port < 0){
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(null, GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PORT.TEXT"), GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PORT.TITLE"), JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        });
                        return null;
                    }else{
                        installation.performDeviceCmd(port, "enable", params, view);
                        return null;
                    }
                }
            }.execute();

        }
        else if (elementType.equals("btnDisable")) {
            new SwingWorker<Void, Void>() {
                @Override
                public Void doInBackground() {
                    if(port < 0){
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(null, GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PORT.TEXT"), GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PORT.TITLE"), JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        });
                        return null;
                    }else{
                        installation.performDeviceCmd(port, "disable", params, view);
                        return null;
                    }
                }
            }.execute();

        }
        else if (elementType.equals("btnGrip")) {
            new SwingWorker<Void, Void>() {
                @Override
                public Void doInBackground() {
                    if(port < 0){
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(null, GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PORT.TEXT"), GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PORT.TITLE"), JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        });
                        return null;
                    } else if(preset < 0){
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(null, GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PRESET.TEXT"), GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PRESET.TITLE"), JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        });
                        return null;
                    }else{
                        // The preset goes in as a decimal string under "preset", so preset 2 sends
                        // {"preset": "2"} with the "grip" command.
                        params.put("preset", String.format("%d", preset));
                        installation.performDeviceCmd(port, "grip", params, view);
                        return null;
                    }
                }
            }.execute();

        }
        else if (elementType.equals("btnRelease")) {
            new SwingWorker<Void, Void>() {
                @Override
                public Void doInBackground() {
                    if(port < 0){
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(null, GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PORT.TEXT"), GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PORT.TITLE"), JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        });
                        return null;
                    } else if(preset < 0){
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(null, GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PRESET.TEXT"), GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.INVALID_PRESET.TITLE"), JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        });
                        return null;
                    }else{
                        // The same "preset" entry is sent with the "release" command, so preset 3
                        // sends {"preset": "3"}.
                        params.put("preset", String.format("%d", preset));
                        installation.performDeviceCmd(port, "release", params, view);
                        return null;
                    }
                }
            }.execute();

        }
        else{
            // An unknown button type is only logged; no worker is started.
            GriplinkLog.error(String.format("[RELEASE][VIEW] Button Action: Invalid type '%s'", elementType));
        }
    }

    @Override
    public void processActionResult(final ActionResult actionResult){
        // The dialogs are queued on the event thread because this method may be called from a
        // worker thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // A null result is reported as a failure with a connection hint, a non-zero status
                // shows the device's errormsg, and status 0 shows nothing.
                if(actionResult == null){
                    JOptionPane.showMessageDialog(null, String.format("%s %s", GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.ACTION.FAILED.TEXT"), GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.CHECK_GRIPLINK_CONNECTION.TEXT")), GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.ACTION.FAILED.TITLE"), JOptionPane.ERROR_MESSAGE);
                }else if(actionResult.status != 0){
                    JOptionPane.showMessageDialog(null, String.format("%s %s", GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.ACTION.FAILED.TEXT"), actionResult.errormsg), GriplinkProgramNodeReleaseView.this.localResources.getString("MESSAGES.ACTION.FAILED.TITLE"), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }

}
