/*
 * Swing view of the multi-grip node: it builds the node panel through the shared multi-port layout
 * and adds an explanation and three action buttons. Checkbox and combo-box events write the port
 * selection, wait-for-state flag and preset through the contribution held by the stored provider,
 * always under the "multigrip" key. Button events snapshot the current selection into a port bit
 * mask and run home, grip or release on a SwingWorker, so the device call stays off the event
 * thread. processActionResult posts an error dialog to the event thread when a result is missing
 * or reports a non-zero status.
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

//--- View for Multigrip Program ---------------------------------------------------------------------------------------

/**
 * A class that is responsible for creating and updating the part of the URCap GUI displayed while this robot program
 * node is selected.
 */
public class GriplinkProgramNodeMultigripView extends GriplinkProgramNodeCmdMultiExtendedView implements SwingProgramNodeView<GriplinkProgramNodeMultigripContribution> {
	//--- Instance variables ---------------------------------------------------------

	private ContributionProvider<GriplinkProgramNodeMultigripContribution>  programNode;

	//--- Class constants ---------------------------------------------------------

	private static final String DATA_MODEL_IDENTIFIER = "multigrip";

	//--- Constructor --------------------------------------

	/**
	 * Creates a new view with the specified style.
	 *
	 * @param  style the style.
	 */
	public GriplinkProgramNodeMultigripView(Style style) {
		super(style);
	}

	//--- Class / Interface Methods ------------------------------------------------------

	@Override
	public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeMultigripContribution> programNode) {
		// buildUI has to run before any handler below, because every handler reaches the
		// contribution through this provider. The ports panel title is assigned before the shared
		// layout is built.
		this.programNode       = programNode;
		this.panelPortsSelectionTitle = localResources.getString("EXPRESSIONS.SELECTED_PORTS");

		buildCmdMultiExtendedUI(panelMainFrame, "pnlMultigrip", false);
	}

	//--- Protected class / interface methods ------------------------------------------------------

	@Override
	public void initExplanationPanel() {
		JPanel                          pnlExplanation;

		pnlExplanation                 = new JPanel();
		pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
		pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>", localResources.getString("NODE.MGRIP.EXPLANATION.TEXT"))));
		pnlExplanation.add(Box.createRigidArea(new Dimension(0, 10)));
		pnlExplanation.add(new WRLabel(String.format("<html><p style=\"color: blue;\"><i>%s</i></p></html>",
							            localResources.getString("NODE.MGRIP.LABELS.NOTE_VALID_GRIP_PRESET.TEXT"))));

		// Inserted at index 0 so the explanation sits ahead of every panel appended to subPanels,
		// including the actions panel that initActionsPanel adds at the end.
		subPanels.add(0, pnlExplanation);
	}

	@Override
	protected void initActionsPanel() {
		GridBagConstraints  c;
		JPanel              pnlActions, pnlButtons;
		GridLayout          grlGridlayout;
		WRButton            wrbButton;

		c = new GridBagConstraints();

		pnlActions = new JPanel();
		pnlActions.setLayout(new GridBagLayout());

		c.fill    = GridBagConstraints.HORIZONTAL;
		// The header and the button row share one column. The 10-pixel bottom inset separates
		// them, and weightx 1.0 with horizontal fill stretches both to the panel width.
		c.insets  = new Insets(0, 0, 10, 0);
		c.weightx = 1.0;
		c.gridx   = 0;
		c.gridy   = 0;
		pnlActions.add(new WRLabelHeader(localResources.getString("EXPRESSIONS.DEVICE_ACTIONS"), style.getHeaderFontSize(1)), c);

		pnlButtons  = new JPanel();
		// Zero rows with three columns lets the grid add rows as needed, so the three buttons fill
		// exactly one row with 5-pixel gaps.
		grlGridlayout = new GridLayout(0, 3, 5, 5);
		pnlButtons.setLayout(grlGridlayout);

		wrbButton = new WRButton(localResources.getString("BUTTON.HOME.TEXT"));
		// Each name has the form type#index, and the type part matches the strings buttonAction
		// compares against. The index is 0 for all three buttons because they act on the whole
		// port selection.
		wrbButton.setName(String.format("btnHome#%d", 0));
		wrbButton.addActionListener(btnListener);
		pnlButtons.add(wrbButton);
		wrbButton = new WRButton(localResources.getString("BUTTON.GRIP.TEXT"));
		wrbButton.setName(String.format("btnGrip#%d", 0));
		wrbButton.addActionListener(btnListener);
		pnlButtons.add(wrbButton);
		wrbButton = new WRButton(localResources.getString("BUTTON.RELEASE.TEXT"));
		wrbButton.setName(String.format("btnRelease#%d", 0));
		wrbButton.addActionListener(btnListener);
		pnlButtons.add(wrbButton);
		c.gridy++;
		pnlActions.add(pnlButtons, c);

		subPanels.add(pnlActions);
	}

	public void openGUI() {
		// Do nothing.
	}

	@Override
	public void checkBoxAction(JCheckBox chb, String elementType, int elementIdx, boolean isEnabled) {
		// Unknown element types are only logged. Exceptions from the data model are logged and not
		// rethrown, so a failed write does not leave this event handler.
		if (elementType.equals("chbPortSelection")) {
			try {
				programNode.get().setPortSelected(DATA_MODEL_IDENTIFIER, elementIdx, isEnabled);
			}
			catch (Exception exc) {
				GriplinkLog.logException(exc, "Failed to set selected port in data model");
			}
		}
		else if (elementType.equals("chbMWaitforState")) {
			try {
				programNode.get().setWstrEnabled(DATA_MODEL_IDENTIFIER, isEnabled);
		
			}
			catch (Exception exc) {
				GriplinkLog.logException(exc, "Failed to set WSTR state in data model");
			}
		} 
		else {
			GriplinkLog.println(String.format("Multigrip View CheckBox Action: Invalid type '%s'", elementType));
		}
	}

	@Override
	public void comboBoxAction(JComboBox<String> cob, String elementType, int elementIdx, int selectedIndex, String selectedItem) {
		if (elementType.equals("cobAssignedPreset")) {
			try {
				// The combo-box index itself is stored as the preset; buttonAction later treats a
				// negative stored value as no valid preset.
				programNode.get().setAssignedPreset(DATA_MODEL_IDENTIFIER, selectedIndex);
			}
			catch (Exception exc) {
				GriplinkLog.logException(exc, "Failed to set selected preset in data model");
			}
		}
		else {
			GriplinkLog.println(String.format("Multigrip View ComboBox Action: Invalid type '%s'", elementType));
		}
	}

	@Override
	public void buttonAction(JButton btn, String elementType, int elementIdx) {
		final GriplinkInstallationNodeContribution installation;
		final GriplinkProgramNodeCmdActionView view = this;
		final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		int                                 factor, selectedPortsTmp;
		final int[]                         selectedPorts;
		final int                           selectedPortsInt, preset;

		// Installation, port selection and preset are read here before any worker starts, so a
		// command uses the settings as they were at click time.
		installation = programNode.get().getInstallation();

		factor             = 1;
		selectedPortsTmp   = 0x00000000;
		selectedPorts     = new int[32];
		Arrays.fill(selectedPorts, 0);

		// build a bit mask of the selected ports as well as a per-port flag array
		for (int port = 0; port < 32; port++) {
			// factor doubles on each pass, so port n adds bit 2^n; ports 0 and 2 give 1 + 4 = 5.
			// Port 31 adds 2^31, which is the int sign bit, so the mask is negative when port 31
			// is selected.
			selectedPortsTmp |= (programNode.get().getPortSelected(DATA_MODEL_IDENTIFIER, port) ? factor : 0);
			// The same selection stored as a 0/1 flag per port, which Home uses to address ports
			// one at a time.
			selectedPorts[port]     = (programNode.get().getPortSelected(DATA_MODEL_IDENTIFIER, port) ? 1 : 0);
			factor *= 2;
		}

		selectedPortsInt = selectedPortsTmp;
		preset           = programNode.get().getAssignedPreset(DATA_MODEL_IDENTIFIER);

		if (elementType.equals("btnHome")) {
			new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() {
					for (int port = 0; port < 32; port++) {
						// Home needs no preset and sends one "home" command per selected port, one
						// after another in ascending port order within the worker.
						if (selectedPorts[port] == 1) {
							installation.performDeviceCmd(port, "home", params, view);
						}
					}

					return null;
				}
			}.execute();
		}
		else if (elementType.equals("btnGrip")) {
			new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() {
					// A negative preset means none is assigned, so no command is sent. The dialog
					// goes through the event queue because doInBackground runs on a worker thread.
					if (preset < 0) {
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(null, localResources.getString("MESSAGES.INVALID_PRESET.TEXT"),
										                      localResources.getString("MESSAGES.INVALID_PRESET.TITLE"),
										                      JOptionPane.ERROR_MESSAGE);
							}
						});
					}
					else {
						// Grip sends a single "mgrip" command with port -1, carrying the whole
						// selection as the decimal mask. For example, ports 0 and 2 with preset 3
						// give ports=5 and preset=3.
						params.put("ports", String.format("%d", selectedPortsInt));
						params.put("preset", String.format("%d", preset));
						installation.performDeviceCmd(-1, "mgrip", params, view);
					}

					return null;
				}
			}.execute();
		}
		else if (elementType.equals("btnRelease")) {
			new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() {
					if (preset < 0) {
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(null, localResources.getString("MESSAGES.INVALID_PRESET.TEXT"),
										                      localResources.getString("MESSAGES.INVALID_PRESET.TITLE"),
										                      JOptionPane.ERROR_MESSAGE);
							}
						});
					}
					else {
						params.put("ports", String.format("%d", selectedPortsInt));
						params.put("preset", String.format("%d", preset));
						// Release mirrors Grip, sending the "mrelease" command with the same mask
						// and preset parameters.
						installation.performDeviceCmd(-1, "mrelease", params, view);
					}

					return null;
				}
			}.execute();
		}
		else {
			GriplinkLog.println(String.format("Multigrip View Button Action: Invalid type '%s'", elementType));
		}
	}

	@Override
	public void processActionResult(ActionResult actionResult) {
		// Dialogs are posted to the event queue, so this method can be called from a thread other
		// than the event thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A null result shows a generic failure plus a hint to check the connection. A
				// non-zero status shows the device's error message, and status 0 shows nothing.
				if (actionResult == null) {
					JOptionPane.showMessageDialog(null,
							                      String.format("%s %s",
							            		                localResources.getString("MESSAGES.ACTION.FAILED.TEXT"),
							                		            localResources.getString("MESSAGES.CHECK_GRIPLINK_CONNECTION.TEXT")),
							                      localResources.getString("MESSAGES.ACTION.FAILED.TITLE"),
							                      JOptionPane.ERROR_MESSAGE); 
				}
				else if (actionResult.status != 0) {
					JOptionPane.showMessageDialog(null,
			                                      String.format("%s %s",
					                                            localResources.getString("MESSAGES.ACTION.FAILED.TEXT"),
					                                            actionResult.errormsg),
					                              localResources.getString("MESSAGES.ACTION.FAILED.TITLE"),
					                              JOptionPane.ERROR_MESSAGE); 
				}
			}
		});
	}
}
