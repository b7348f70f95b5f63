/*
 * Builds the check-device program node's editor: a port selector, two numeric fields for a vendor
 * and a product ID, and a row showing the IDs of the device currently found on the chosen port.
 * Picking a port stores it in the node's data model and asks the node to fetch the connected
 * device's info. updateConnectedInfo then fills the VID/PID labels, and it enables the apply
 * button only when both IDs are positive. Apply copies those IDs into both fields and into the
 * data model. buildUI must run before any handler, because it sets programNode and the text-field
 * listener that the panel code and handlers use.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.WRButton;
import com.torrelin.griplink.impl.common.WRColors;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.listener.GriplinkTextFieldMouseAction;
import com.torrelin.griplink.impl.listener.GriplinkTextFieldMouseListener;
import com.torrelin.griplink.impl.program.api.PortOption;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedView;
import com.torrelin.griplink.impl.style.Style;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

//This class controls the GUI and interaction
public class GriplinkProgramNodeCheckDeviceView extends GriplinkProgramNodeCmdExtendedView
									   implements SwingProgramNodeView<GriplinkProgramNodeCheckDeviceContribution>,
									   			  GriplinkTextFieldMouseAction {

	public JTextField tefVendorId, tefProductId;
	private JLabel lblConnectedVid, lblConnectedPid;
	private WRButton btnApply;

	/**
	 * -1 means no device is known. Any value that is not above zero keeps the apply button
	 * disabled and makes its handler do nothing.
	 */
	private int connectedVid = -1;
	private int connectedPid = -1;

	private GriplinkTextFieldMouseListener tefListener;
	private ContributionProvider<GriplinkProgramNodeCheckDeviceContribution> programNode;
	
	/**
	 * Prefix under which the contribution keys this node's values in the data model. The apply
	 * handler and the port handler both pass it.
	 */
	private static final String DATA_MODEL_IDENTIFIER = "checkdevice";
 

	public GriplinkProgramNodeCheckDeviceView(Style style) {
		super(style);
	}
	
	
	/**
	 * Designer entry point.
	 */
	@Override
	public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeCheckDeviceContribution> programNode) {		
		this.programNode = programNode;
		// The listener is set before buildCmdExtendedUI. initParamsSelectionPanel attaches it to
		// both ID fields, so it must not be null by then.
		tefListener = new GriplinkTextFieldMouseListener(this);
		buildCmdExtendedUI(panelMainFrame, "pnlCheckDevice", false, false);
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
				localResources.getString("NODE.CHECKDEVICE.EXPLANATION.TEXT"))));
		
		// insert panel as 1. element into subPanels list
		subPanels.add(0, pnlExplanation);
	}
	
	
	/**
	 * Configuration panel for parameters and option selection.
	 */
	@Override
	protected void initParamsSelectionPanel() {
		JPanel pnlParamsSelection = new JPanel();
		pnlParamsSelection.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		
		// GUI elements - Row 1
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		// Row 0: the inherited port selector spans both columns.
		c.insets = new Insets(0,0,10,0);
		pnlParamsSelection.add(initPortSelectionPanel(), c);

		// GUI elements - Row 2
		c.gridwidth = 1;
		// Row 1 holds the two captions and row 2 the two fields, vendor in column 0 and product in
		// column 1. The inner 5-pixel insets on each side leave a 10-pixel gap between the
		// columns.
		c.insets = new Insets(0,0,10,5);
		c.gridx = 0;
		c.gridy = 1;
		pnlParamsSelection.add(new WRLabel(String.format("<html><p>%s</p></html>",
				localResources.getString("NODE.CHECKDEVICE.LABELS.VENDOR_ID_SELECTION.TEXT"))), c);
		// textfield for vendor ID
		tefVendorId = new JTextField();
		// The name is the element type, '#', then index 0. Its type part is the "tefVendorId"
		// string that textfieldClickedAction checks for.
		tefVendorId.setName(String.format("tefVendorId#%d", 0));
		tefVendorId.addMouseListener(tefListener);
		c.insets = new Insets(0,0,20,5);
		c.gridy = 2;
		pnlParamsSelection.add(tefVendorId, c);
		c.insets = new Insets(0,5,10,0);
		c.gridx = 1;
		c.gridy = 1;
		pnlParamsSelection.add(new WRLabel(String.format("<html><p>%s</p></html>",
				localResources.getString("NODE.CHECKDEVICE.LABELS.PRODUCT_ID_SELECTION.TEXT"))), c);
		// textfield for product ID
		tefProductId = new JTextField();
		tefProductId.setName(String.format("tefProductId#%d", 0));
		tefProductId.addMouseListener(tefListener);
		c.insets = new Insets(0,5,20,0);
		c.gridy = 2;
		pnlParamsSelection.add(tefProductId, c);

		// GUI elements - Row 3: Connected device info
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 2;
		c.insets = new Insets(0,0,5,0);
		pnlParamsSelection.add(new WRLabel(String.format("<html><p>%s</p></html>",
				localResources.getString("NODE.CHECKDEVICE.LABELS.CONNECTED_DEVICE.TEXT"))), c);

		JPanel pnlConnected = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		lblConnectedVid = new JLabel("VID: ---");
		lblConnectedPid = new JLabel("PID: ---");
		btnApply = new WRButton(localResources.getString("NODE.CHECKDEVICE.BUTTON.APPLY.TEXT"));
		// The button starts disabled and grey until updateConnectedInfo reports two positive IDs.
		btnApply.setEnabled(false);
		btnApply.setBackgroundColor(Color.GRAY);
		btnApply.setFontColor(Color.DARK_GRAY);
		btnApply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This guard uses the same rule as updateConnectedInfo: only two positive IDs are
				// applied. The fields are set before the data-model writes. If a write throws, the
				// fields still show the new IDs while the failure is only logged.
				if (connectedVid > 0 && connectedPid > 0) {
					tefVendorId.setText(String.valueOf(connectedVid));
					tefProductId.setText(String.valueOf(connectedPid));
					try {
						programNode.get().setVendorIdValue(DATA_MODEL_IDENTIFIER, connectedVid);
						programNode.get().setProductIdValue(DATA_MODEL_IDENTIFIER, connectedPid);
					} catch (Exception exc) {
						GriplinkLog.logException(exc, "Failed to apply connected VID/PID");
					}
				}
			}
		});
		pnlConnected.add(lblConnectedVid);
		pnlConnected.add(lblConnectedPid);
		pnlConnected.add(btnApply);

		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 2;
		c.insets = new Insets(0,0,10,0);
		pnlParamsSelection.add(pnlConnected, c);

		// add configuration options to list of sub panels
		subPanels.add(pnlParamsSelection);
	}

	
	@Override
	public void comboBoxAction(JComboBox<String> cob, String elementType,
							   int elementIdx, int selectedIndex, String selectedItem) {
			
		if (elementType.equals("cobAssignedPort")) {
			// preselection of GRIPLINK device port
			try {
                Object selected = cobAssignedPort.getSelectedItem();
                // Any item that is not a PortOption, such as null from an empty list, is skipped,
                // so nothing is stored or fetched.
                if (selected instanceof PortOption) {
                    PortOption port = (PortOption) selected;
                    programNode.get().setAssignedPort(DATA_MODEL_IDENTIFIER, port.getPortId());
                    // The port is stored first, then the device query runs for the same port id.
                    // For example, choosing port 2 saves 2 under the "checkdevice" prefix and then
                    // fetches device info for port 2.
                    programNode.get().fetchConnectedDeviceInfo(port.getPortId());
                }
			} catch (Exception exc) {
				GriplinkLog.logException(exc, "Failed to set selected port in data model");
			}
		} else {
			GriplinkLog.error(String.format("[CheckDevice][View] ComboBox Action: Invalid type '%s'", elementType));
		}
	}

	
	@Override
	public void textfieldClickedAction(JTextField tef, String elementType, int elementIdx) {
		if (elementType.equals("tefVendorId") || elementType.equals("tefProductId")) {
			try {
				KeyboardNumberInput<Integer> keyboardInput =
						programNode.get().keyboardInitPositiveInteger(Integer.parseInt(tef.getText()));
				keyboardInput.show(tef, programNode.get().keyboardICbTextfieldInteger(tef));
			} catch (Exception exc) {
				GriplinkLog.logException(exc, "Failed to show keyboard");
			}
		} else {
			GriplinkLog.error(String.format("[CheckDevice][View] Textfield Clicked Action: Invalid type '%s'", elementType));
		}
	}
	
	/**
	 * Update the connected device info display.
	 */
	public void updateConnectedInfo(int vid, int pid) {
		// The IDs are stored even when not positive, which makes the apply handler do nothing.
		// Example: vid 1234 and pid 0 fail the both-positive test, so both labels show "---" and
		// the button turns grey and disabled.
		connectedVid = vid;
		connectedPid = pid;
		if (vid > 0 && pid > 0) {
			lblConnectedVid.setText("VID: " + vid);
			lblConnectedPid.setText("PID: " + pid);
			btnApply.setEnabled(true);
			btnApply.setBackgroundColor(WRColors.wrblue);
			btnApply.setFontColor(java.awt.Color.WHITE);
		} else {
			lblConnectedVid.setText("VID: ---");
			lblConnectedPid.setText("PID: ---");
			btnApply.setEnabled(false);
			btnApply.setBackgroundColor(java.awt.Color.GRAY);
			btnApply.setFontColor(java.awt.Color.DARK_GRAY);
		}
	}
	
}
