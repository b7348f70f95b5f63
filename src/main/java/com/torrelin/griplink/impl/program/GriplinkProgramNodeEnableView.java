/*
 * Swing view of the enable/disable node, built on the extended command view template. It adds an
 * explanation panel, a port selector, an Enable/Disable chooser with a wait-for-state checkbox,
 * and Home/Enable/Disable buttons. Widgets are named "type#index", and the handlers below match on
 * the type part and forward each change to the contribution reached through programNode. Button
 * commands run on a SwingWorker through the installation node, and any resulting error dialog is
 * shown on the event thread. buildUI must run before any handler, since it stores the provider
 * they all use.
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

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class GriplinkProgramNodeEnableView extends GriplinkProgramNodeCmdExtendedView implements SwingProgramNodeView<GriplinkProgramNodeEnableContribution> {

	// provider of the program node, used to read/write data from/to the data model
	private ContributionProvider<GriplinkProgramNodeEnableContribution> programNode;

	/**
	 * Passed to every data model accessor to select this node's entries.
	 */
	private static final String	DATA_MODEL_IDENTIFIER	= "enable";

	/**
	 * Created in initWstrCheckboxPanel; null until that method has run.
	 */
	public JCheckBox	    	chbMWaitforState;

    /**
     * Created in initWstrCheckboxPanel; index 0 is Enable and index 1 is Disable.
     */
    public JComboBox<String>    cobActionSelection;


	public GriplinkProgramNodeEnableView(Style style) {
		super(style);
	}

	@Override
	public void buildUI(JPanel panelMainFrame, final ContributionProvider<GriplinkProgramNodeEnableContribution> programNode) {
		// Stored before the UI is built, because every handler and the background worker reach the
		// contribution through this field.
		this.programNode = programNode;

		buildCmdExtendedUI(panelMainFrame, "pnlEnable", true);
	}

    @Override
    public void initExplanationPanel() {
		JPanel pnlExplanation = new JPanel();
		pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
		pnlExplanation.add(new WRLabel(String.format(
				"<html><p>%s</p></html>",
				localResources.getString("NODE.ENABLE.EXPLANATION.TEXT")
			)));
        // Inserted at index 0 so the explanation is the first sub panel, whatever was added before
        // it.
        subPanels.add(0, pnlExplanation);
    }


    @Override
	protected void initParamsSelectionPanel() {
        // Zero rows and one column: the grid grows by one row for each added component.
        JPanel pnlParams = new JPanel(new GridLayout(0, 1, 10, 5));
        pnlParams.add(initPortSelectionPanel());
        subPanels.add(pnlParams);
    }

	@Override 
	protected void initWstrCheckboxPanel() {
        GridBagConstraints	c	= new GridBagConstraints();
        JPanel				pnlWstrStateCheckbox = new JPanel();
        pnlWstrStateCheckbox.setLayout(new GridBagLayout());
        c.fill = GridBagConstraints.HORIZONTAL;

        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        pnlWstrStateCheckbox.add(new WRLabelHeader("Action Selection", style.getHeaderFontSize(1)), c);

		c.insets = new Insets(0, 0, 10, 0);
		c.gridy++;
        String	actions[] = {"Enable", "Disable"};
        cobActionSelection = new JComboBox<String>(actions);

        cobActionSelection.setName("cobActionSelection#0");
        // Enable is preselected before the listener is attached, so this default does not itself
        // trigger comboBoxAction.
        cobActionSelection.setSelectedIndex(0);
        // Selecting an entry reaches comboBoxAction with type "cobActionSelection" and the chosen
        // index.
        cobActionSelection.addActionListener(cobListener);
        pnlWstrStateCheckbox.add(cobActionSelection, c);

        c.insets = new Insets(10, 0, 10, 0);
        c.gridy++;
        pnlWstrStateCheckbox.add(new WRLabelHeader(
				localResources.getString("NODE.CMD_MULTI.LABELS.MWAITFOR_SELECTION.TEXT"),
				style.getHeaderFontSize(1)
		), c);

        c.insets = new Insets(0, 0, 0, 0);
        c.gridy++;
        chbMWaitforState = new JCheckBox(String.format("%s", localResources.getString("CHECKBOX.MWAITFOR_STATE.TEXT")));
        chbMWaitforState.setName(String.format("chbMWaitforState#%d", 0));
		// Toggling reaches checkBoxAction with type "chbMWaitforState", which stores the flag.
		chbMWaitforState.addActionListener(chbListener);
        pnlWstrStateCheckbox.add(chbMWaitforState, c);

        subPanels.add(pnlWstrStateCheckbox);
	}

	@Override
	protected void initActionsPanel() {
        GridBagConstraints	c = new GridBagConstraints();
        JPanel				pnlActions = new JPanel();
        pnlActions.setLayout(new GridBagLayout());
        c.fill = GridBagConstraints.HORIZONTAL;

        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        pnlActions.add(new WRLabelHeader(
				localResources.getString("EXPRESSIONS.DEVICE_ACTIONS"),
				style.getHeaderFontSize(1)
        ), c);
        JPanel			pnlButtons = new JPanel();
		// Any number of rows and three columns, so the three buttons share one row.
		GridLayout		grlGridlayout = new GridLayout(0, 3, 5, 5);
		pnlButtons.setLayout(grlGridlayout);

        WRButton	wrbButton = new WRButton(localResources.getString("BUTTON.HOME.TEXT"));
		// The part before '#' selects the command in buttonAction; "#0" is the element index.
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

	@Override
	public void checkBoxAction(JCheckBox chb, String elementType, int elementIdx, boolean isEnabled) {

		/** Multi WAITFOR selector */
		if (elementType.equals("chbMWaitforState")) {
			try {
				// Write errors are logged and swallowed, so a data model failure does not escape
				// the Swing listener.
				programNode.get().setWstrEnabled(DATA_MODEL_IDENTIFIER, isEnabled);
			}
			catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set WSTR state in data model");
			}

		}
		else {
            GriplinkLog.error(String.format(
				"[Enable][View] CheckBox Action: Invalid type '%s'",
				elementType
            ));
		}
    }


    @Override
	public void comboBoxAction(JComboBox<String> cob, String elementType, int elementIdx, int selectedIndex, String selectedItem) {

		if (elementType.equals("cobAssignedPort")) {

			try {
                // Reads the selected object rather than the selectedItem string, since only a
                // PortOption carries a port id; any other item leaves the data model unchanged.
                Object selected = cobAssignedPort.getSelectedItem();
				if (selected instanceof PortOption) {
					PortOption port = (PortOption)selected;

					programNode.get().setAssignedPort(DATA_MODEL_IDENTIFIER, port.getPortId());
				}
            }
            catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set selected port in data model");
			}
		}
		else if (elementType.equals("cobActionSelection")) {
			try {
				// Index 0 stores action type 0 (Enable) and 1 stores type 1 (Disable); any other
				// index, such as -1 with no selection, changes nothing.
				if (selectedIndex == 0) {
					programNode.get().setActionType(0);
				}
				else if (selectedIndex == 1) {
					programNode.get().setActionType(1);
				}
			} catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set action type in data model");
			}
        }
        else {
            GriplinkLog.error(String.format(
				"[Enable][View] ComboBox Action: Invalid type '%s'",
				elementType
            ));
		}
    }


	@Override
	public void buttonAction(JButton btn, String elementType, int elementIdx) {

		// Each button maps to one device command name, which is sent to the assigned port.
		if (elementType.equals("btnHome")) {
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
				"[Enable][View] Button Action: Invalid type '%s'",
				elementType
            ));
		}
	}

	/**
	 * Runs a device command off the event thread. A SwingWorker reads the assigned port and, when
	 * one is set, asks the installation node to perform the command, passing this view along.
	 */
	private void multiCommandAction(final String command) {
		// The installation is resolved on the calling thread, before the worker starts.
		final GriplinkInstallationNodeContribution installation = programNode.get().getInstallation();
		final GriplinkProgramNodeEnableView view = this;
		// Left empty: home, enable and disable are sent without parameters.
		final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        new SwingWorker<Void, Void>() {

			@Override
			public Void doInBackground() {
				int assignedPort = programNode.get().getAssignedPort(DATA_MODEL_IDENTIFIER);
				// A port of -1 or below means none is assigned; the command is then skipped
				// without any message.
				if (assignedPort > -1) {
					installation.performDeviceCmd(assignedPort, command, params, view);
				}
				return null;
			}
		}.execute();
	}

	@Override
	public void processActionResult(final ActionResult actionResult) {
		// The dialogs are queued onto the event dispatch thread, because this may be called from
		// the worker thread.
		EventQueue.invokeLater(new Runnable(){
			@Override
			public void run() {
				// A null result gets the generic failure text plus a hint to check the connection.
				if (actionResult == null) {
					JOptionPane.showMessageDialog(
						null,
						String.format(
							"%s %s",
							localResources.getString("MESSAGES.ACTION.FAILED.TEXT"),
							localResources.getString("MESSAGES.CHECK_GRIPLINK_CONNECTION.TEXT")
						),
						localResources.getString("MESSAGES.ACTION.FAILED.TITLE"),
						JOptionPane.ERROR_MESSAGE
                    );
                }
                else {
                    // Status 0 shows nothing; any other status shows the failure text followed by
                    // the result's error message.
                    if (actionResult.status != 0) {
                        JOptionPane.showMessageDialog(
                            null,
                            String.format(
                                "%s %s",
                                localResources.getString("MESSAGES.ACTION.FAILED.TEXT"),
                                actionResult.errormsg
                            ),
                            localResources.getString("MESSAGES.ACTION.FAILED.TITLE"),
                            JOptionPane.ERROR_MESSAGE
                        );
                    }
                }
            }
        });
    }

}
