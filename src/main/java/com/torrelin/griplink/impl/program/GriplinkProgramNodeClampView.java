/*
 * Builds the clamp program node's editor and drives the device from it. The panels offer a port
 * selector and an Enable/Disable choice, and each selection is written straight into the
 * contribution's data model. Two more buttons send a command to the device at once. Button work
 * runs on a SwingWorker so the device call stays off the Swing event thread, and any dialog is
 * posted back to that thread with EventQueue.invokeLater. processActionResult turns a missing or
 * failed result into an error dialog, and buildUI must run before any handler because handlers
 * read programNode.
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
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdActionView;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedView;
import com.torrelin.griplink.impl.style.Style;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

//This class controls the GUI and interaction
public class GriplinkProgramNodeClampView extends GriplinkProgramNodeCmdExtendedView
									   	  implements SwingProgramNodeView<GriplinkProgramNodeClampContribution> {
	
	private ContributionProvider<GriplinkProgramNodeClampContribution> programNode;
	
	public JComboBox<String> cobClampState;
	/**
	 * Labels for the clamp-state combo box, appended when the state panel is built.
	 */
	protected ArrayList<String> alStates = new ArrayList<String>();

	private static final String DATA_MODEL_IDENTIFIER = "clamp";

	

	public GriplinkProgramNodeClampView(Style style) {
		super(style);
	}
	
	
	/**
	 * Designer entry point.
	 */
	@Override
	public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeClampContribution> programNode) {		
		this.programNode = programNode;
		buildCmdExtendedUI(panelMainFrame, "pnlClamp", false);
	}
	
	
	/**
	 * Create top most information panel.
	 * 
	 */
	@Override
	public void initExplanationPanel() {
		JPanel pnlExplanation = new JPanel();
		pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
		
		pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>",
				localResources.getString("NODE.CLAMP.EXPLANATION.TEXT"))));
		// Leaves a 10-pixel vertical gap between the explanation and the compatible-devices note.
		pnlExplanation.add(Box.createRigidArea(new Dimension(0, 10) ));
		pnlExplanation.add(new WRLabel(String.format("<html><p style=\"color: blue;\"><i>%s</i></p></html>",
				localResources.getString("NODE.CLAMP.LABELS.COMPATIBLE_DEVS.TEXT"))));
		
		// insert panel as 1. element into subPanels list
		subPanels.add(0, pnlExplanation);
	}
	
	
	/**
	 * Configuration panel for parameters and option selection.
	 */
	@Override
	protected void initParamsSelectionPanel() {
		// create general layout manager for grid placement of sub parts
		GridLayout grlGridLayout = new GridLayout(0,2);
		
		JPanel pnlPortSelection = initPortSelectionPanel();
		JPanel pnlClampState = initClampStateSelectionPanel();
		
		JPanel pnlParamsSelection = new JPanel();
		// The grid has two equal columns: port selection on the left and clamp state on the right,
		// with a 10-pixel gap between them.
		grlGridLayout.setVgap(5);
		grlGridLayout.setHgap(10);
		pnlParamsSelection.setLayout(grlGridLayout);
		pnlParamsSelection.add(pnlPortSelection);
		pnlParamsSelection.add(pnlClampState);
		
		subPanels.add(pnlParamsSelection);
	}
	
	
	private JPanel initClampStateSelectionPanel() {
		GridBagConstraints c = new GridBagConstraints();
		JPanel pnlPanel = new JPanel();
		pnlPanel.setLayout(new GridBagLayout());
		
		// GUI elements: clamp state configuration
		// add headline for ...
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,0,10,0);
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;
		pnlPanel.add(new WRLabelHeader(
				localResources.getString("NODE.CLAMP.LABELS.CLAMP_STATE_SELECTION.TEXT"),
				style.getHeaderFontSize(1)), c);
		
		// ... combolist for gripper clamp state
		c.insets = new Insets(0,0,0,0);
		// Order matters here. The selected index, not the text, is stored, and generateScript maps
		// index 0 to True in GL_CLAMP, so Enable must stay first.
		alStates.add(String.format("%s",localResources.getString("EXPRESSIONS.ENABLE")));
		alStates.add(String.format("%s",localResources.getString("EXPRESSIONS.DISABLE")));
		cobClampState = new JComboBox<String>(alStates.toArray(new String[alStates.size()]));
		// The name "cobClampState#0" carries the type string that comboBoxAction checks for.
		cobClampState.setName( String.format("cobClampState#%d", 0) );
		cobClampState.addActionListener(cobListener);
		c.gridy++;
		pnlPanel.add(cobClampState, c);
		
		return pnlPanel;
	}
		
	
	/**
	 * Actions panel (at the moment only ON / OFF buttons for gripper clamp).
	 */
	@Override
	protected void initActionsPanel() {
		GridBagConstraints c = new GridBagConstraints();
		JPanel pnlActions = new JPanel();
		pnlActions.setLayout(new GridBagLayout());
		
		// GUI elements ...
		// ... add headline
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,0,10,0);
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;
		pnlActions.add(new WRLabelHeader(localResources.getString("EXPRESSIONS.DEVICE_ACTIONS"), 
				style.getHeaderFontSize(1)), c);
		
		// ... add 2 button GUI elements
		JPanel pnlButtons = new JPanel();
		// The buttons sit in two columns with 5-pixel gaps: ON on the left, OFF on the right.
		GridLayout grlGridlayout = new GridLayout(0,2,5,5);
		pnlButtons.setLayout(grlGridlayout);
		
		// ... add button for gripper action: clamp_on, clamp_off
		WRButton wrbButton = new WRButton(localResources.getString("BUTTON.CLAMP_ON.TEXT"));
		// The type part of these names, "btnClampOn" and "btnClampOff", is what buttonAction
		// dispatches on.
		wrbButton.setName( String.format("btnClampOn#%d", 0) );
		wrbButton.addActionListener(btnListener);
		pnlButtons.add(wrbButton);
		wrbButton = new WRButton(localResources.getString("BUTTON.CLAMP_OFF.TEXT"));
		wrbButton.setName( String.format("btnClampOff#%d", 0) );
		wrbButton.addActionListener(btnListener);
		pnlButtons.add(wrbButton);
		c.gridy++;
		pnlActions.add(pnlButtons, c);
		
		// add actions to list of sub panels
		subPanels.add(pnlActions);
	}
	
	
	public void openGUI() {
	}
	
	
	@Override
	public void comboBoxAction(JComboBox<String> cob, String elementType,
							   int elementIdx, int selectedIndex, String selectedItem) {
			
		if (elementType.equals("cobAssignedPort")) {
			// preselection of GRIPLINK device port
			try {
                Object selected = cobAssignedPort.getSelectedItem();
                // Any item that is not a PortOption, such as null, is skipped, so no port is
                // stored.
                if (selected instanceof PortOption) {
                    PortOption port = (PortOption) selected;
                    programNode.get().setAssignedPort(DATA_MODEL_IDENTIFIER, port.getPortId());
                }
			} catch (Exception exc) {
				GriplinkLog.logException(exc, "Failed to set selected port in data model");
			}
		} else if (elementType.equals("cobClampState")) {
			// selection of clamp state for gripper
			try {
				// The index is stored as is: 0 for Enable and 1 for Disable.
				programNode.get().setClampState(selectedIndex);
			} catch (Exception exc) {
				GriplinkLog.logException(exc, "Failed to set clamp state in data model");
			}
		} else {
			GriplinkLog.error(String.format("[Clamp][View] ComboBox Action: Invalid type '%s'", elementType));
		}
	}


	@Override
	public void buttonAction(JButton btn, String elementType, int elementIdx) {
		// These values are read on the calling thread before the worker starts. The port is fixed
		// at click time, so a later port change does not affect this command.
		final GriplinkInstallationNodeContribution installation = programNode.get().getInstallation();
		final GriplinkProgramNodeCmdActionView view = this;
		final int port = programNode.get().getAssignedPort(DATA_MODEL_IDENTIFIER);
		final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		if (elementType.equals("btnClampOn")) {
			// perform action: clamp_on / clamp_off
			new SwingWorker<Void, Void>() {
			    @Override
			    public Void doInBackground() {         	
					// A negative port is treated as unassigned: no command is sent and an error
					// dialog is shown instead.
					if (port < 0) {
						// The dialog must be shown on the Swing event thread, while doInBackground
						// runs on a worker thread.
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(null, localResources.getString("MESSAGES.INVALID_PORT.TEXT"),
										localResources.getString("MESSAGES.INVALID_PORT.TITLE"),
										JOptionPane.ERROR_MESSAGE); 
							}
						});
					} else {
						// Both buttons send the same "freedrive" command name. Only the "enabled"
						// parameter differs: "1" for ON and "0" for OFF.
						params.put("enabled", "1");
						installation.performDeviceCmd(port, "freedrive", params, view);
					}
			        return(null);
			    }
			}.execute();
		} else if (elementType.equals("btnClampOff")) {
			// perform action: clamp_on / clamp_off
			new SwingWorker<Void, Void>() {
			    @Override
			    public Void doInBackground() {         	
					if (port < 0) {
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(null, localResources.getString("MESSAGES.INVALID_PORT.TEXT"),
										localResources.getString("MESSAGES.INVALID_PORT.TITLE"),
										JOptionPane.ERROR_MESSAGE); 
							}
						});
					} else {
						// Same path as the ON button, with "enabled" set to "0".
						params.put("enabled", "0");
						installation.performDeviceCmd(port, "freedrive", params, view);
					}
			        return(null);
			    }
			}.execute();
			
		} else {
			GriplinkLog.error(String.format("[Clamp][View] Button Action: Invalid type '%s'", elementType));
		}
		
	}
	
	/**
	 * Process ActionResult from device
	 * 
	 * @param actionResult result object from device
	 */
	@Override
	public void processActionResult(final ActionResult actionResult) {
		// The result is handled on the Swing event thread because it may arrive on a worker thread
		// and it shows dialogs.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A null result gives a message that adds a hint to check the connection. A
				// nonzero status gives a message with the device's error text, and status 0 shows
				// nothing.
				if (actionResult == null) {
					JOptionPane.showMessageDialog(null,
						String.format("%s %s", localResources.getString("MESSAGES.ACTION.FAILED.TEXT"),
											   localResources.getString("MESSAGES.CHECK_GRIPLINK_CONNECTION.TEXT")),
						localResources.getString("MESSAGES.ACTION.FAILED.TITLE"),
						JOptionPane.ERROR_MESSAGE);					
				} else {
					if (actionResult.status != 0) {
						JOptionPane.showMessageDialog(null,
							String.format("%s %s", localResources.getString("MESSAGES.ACTION.FAILED.TEXT"), actionResult.errormsg),
							localResources.getString("MESSAGES.ACTION.FAILED.TITLE"),
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
	}
		
}
