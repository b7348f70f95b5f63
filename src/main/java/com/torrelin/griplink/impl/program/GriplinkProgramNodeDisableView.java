package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.torrelin.griplink.impl.common.ActionResult;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.WRButton;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.common.WRLabelHeader;
import com.torrelin.griplink.impl.installation.GriplinkInstallationNodeContribution;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdMultiView;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * GriplinkProgramNodeDisableView:
 * Defines the GUI shown by URControl.
 * 
 */
public class GriplinkProgramNodeDisableView 
	extends GriplinkProgramNodeCmdMultiView
	implements SwingProgramNodeView<GriplinkProgramNodeDisableContribution> {

	private ContributionProvider<GriplinkProgramNodeDisableContribution>  programNode;

	/** Data model identifier (each node needs a unique identifier)*/
	private static final String DATA_MODEL_IDENTIFIER = "disable";

	/**
	 * Constructor
	 * 
	 * @param style - GripLink style manager
	 * 
	 */
	public GriplinkProgramNodeDisableView(Style style) {
		super(style);
	}

	
	/**
	 * Initializes the sub panels and ensures that they are added in the right order to the main frame.
	 * This method is invoked by the framework, when the creation of a program node is initiated by the
	 * corresponding service (@link GriplinkProgramNodeDisableService).
	 * 
	 * @param panelMainFrame 
	 * @param programNode - api wrapper
	 */
	@Override
	public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeDisableContribution> programNode) {
		// Setup node reference
		this.programNode = programNode;

		// Set before buildCmdMultiUI so the panels built next can use this title.
		panelPortsSelectionTitle = localResources.getString("EXPRESSIONS.SELECTED_PORTS");

		buildCmdMultiUI(panelMainFrame,"pnlDisable",true);
	}

	/**
	 * Gets UI text element content from resource bundle and feeds it to panel.
	 */
	@Override
	public void initExplanationPanel() {

		JPanel pnlExplanation = new JPanel();

		pnlExplanation.setLayout(new BoxLayout(pnlExplanation,BoxLayout.Y_AXIS));

		pnlExplanation.add(new WRLabel(
				String.format("<html><p>%s</p></html>",localResources.getString("NODE.DISABLE.EXPLANATION.TEXT"))));

		// Inserted at index 0 so the explanation always comes first.
		subPanels.add(0,pnlExplanation);
	}


	/**
	 * Creates and initializes action button panel.
	 */
	@Override
	protected void initActionsPanel() {

		GridBagConstraints c;
		JPanel pnlActions = new JPanel();
		pnlActions.setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,0,10,0);
		c.weightx = 1.0;
		// Action label
		c.gridx = 0;
		c.gridy = 0;
		pnlActions.add(new WRLabelHeader(localResources.getString("EXPRESSIONS.DEVICE_ACTIONS"),style.getHeaderFontSize(1)),c);

		// Action buttons
		JPanel pnlButtons = new JPanel();
		// Three columns with 5 px gaps, so the three buttons share one row.
		GridLayout grlGridlayout =  new GridLayout(0,3,5,5);
		pnlButtons.setLayout(grlGridlayout);

		WRButton wrbButton = new WRButton(localResources.getString("BUTTON.HOME.TEXT"));
		// The type before '#' must match the strings tested in buttonAction.
		wrbButton.setName(String.format("%s#%d", "btnHome", 0));
		wrbButton.addActionListener(btnListener);
		pnlButtons.add(wrbButton);
		
		wrbButton = new WRButton(localResources.getString("BUTTON.ENABLE.TEXT"));
		wrbButton.setName(String.format("%s#%d", "btnEnable", 0));
		wrbButton.addActionListener(btnListener);
		pnlButtons.add(wrbButton);

		wrbButton = new WRButton(localResources.getString("BUTTON.DISABLE.TEXT"));
		wrbButton.setName(String.format("%s#%d", "btnDisable", 0));
		wrbButton.addActionListener(btnListener);
		pnlButtons.add(wrbButton);

		c.gridy++;
		pnlActions.add(pnlButtons,c);

		subPanels.add(pnlActions);
	}


	public void openGUI() {
		// Do nothing
	}

	/*
	 * (non-Javadoc)
	 * Implements the {@link SwingProgramNodeView} interface, 
	 * all other actions are handled by the {@link GriplinkProgramNodeCmdMultiView} and it's parent.
	 * @see com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdMultiView#checkBoxAction(javax.swing.JCheckBox, java.lang.String, int, boolean)
	 */
	@Override
	public void checkBoxAction(JCheckBox chb,String elementType, int elementIdx, boolean isEnabled){
		if (elementType.equals("chbPortSelection")){
			try{
				programNode.get().setPortSelected(DATA_MODEL_IDENTIFIER, elementIdx, isEnabled);
			} catch (Exception exc){
				GriplinkLog.logException(exc, "Failed to set selected port in data model");
			}
		} else if (elementType.equals("chbMWaitforState")) {
			try {
				programNode.get().setWstrEnabled(DATA_MODEL_IDENTIFIER, isEnabled);
			} catch (Exception exc) {
				GriplinkLog.logException(exc, "Failed to set WSTR state in data model");
			}
		} else {
			GriplinkLog.println(String.format("Disable View CheckBox Action: "
					+ "Invalid type '%s'",elementType));
		}
	}


	@Override
	public void buttonAction(JButton btn, String elementType, int elementIdx) {
		if ( elementType.equals("btnHome")) {
			// The command string is passed unchanged to performDeviceCmd.
			multiCommandAction("home");
		} else if ( elementType.equals("btnEnable") ) {
			multiCommandAction("enable");
		} else if ( elementType.equals("btnDisable")){
			multiCommandAction("disable");
		} else {
			GriplinkLog.println(String.format("Disable View Button Action: "
					+ "Invalid type '%s'",elementType));
			//invalid button type
		}
	}
	
	/**
	 * Executes the command on the installation object
	 * 
	 * @param command - disable, enable or home
	 */
	private void multiCommandAction(String command) {
		// The installation is resolved on the calling thread, before the worker starts.
		final GriplinkInstallationNodeContribution installation = programNode.get().getInstallation();
		final GriplinkProgramNodeCmdMultiView view = this;
		// The map is empty: home, enable and disable are sent without extra parameters.
		final LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();
		
		// Runs off the event thread so device commands do not freeze the UI. Port selection is
		// read when the worker runs, and the selected ports are sent one after another in
		// ascending order.
		new SwingWorker<Void,Void>(){
			@Override public Void doInBackground(){
				for (int port = 0; port < 32; port++) {
					if ( programNode.get().getPortSelected(DATA_MODEL_IDENTIFIER, port) ){
						installation.performDeviceCmd(port, command, params, view);
					}
				}
				return null;
			}
		}.execute();
	}

	@Override
	public void processActionResult(final ActionResult actionResult) {
		// Results can arrive from the worker thread; dialogs must be shown on the event thread.
		EventQueue.invokeLater( new Runnable() {
			@Override public void run() {
				// A null result is treated as a connection problem. Status 0 shows nothing; any
				// other status shows the device's error message.
				if ( actionResult == null ) {
					JOptionPane.showMessageDialog(
							null
							, String.format("%s %s"
									,localResources.getString("MESSAGES.ACTION.FAILED.TEXT")
									,localResources.getString("MESSAGES.CHECK_GRIPLINK_CONNECTION.TEXT"))
							,localResources.getString("MESSAGES.ACTION.FAILED.TITLE")
							,JOptionPane.ERROR_MESSAGE);
				} else if ( actionResult.status != 0 ) {
					// Show error dialog with result from action
					JOptionPane.showMessageDialog(
							null
							, String.format("%s %s"
									,localResources.getString("MESSAGES.ACTION.FAILED.TEXT")
									,actionResult.errormsg)
							,localResources.getString("MESSAGES.ACTION.FAILED.TITLE")
							,JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}
}
