/*
 * Builds the panel for a command node tied to a single port: a header and a combo box listing
 * ports 0 to 31. buildCmdUI creates the combo box listener first, puts an explanation panel at
 * index 0 and the port panel at index 1 of subPanels, then lets buildPanelUI lay them out.
 */
package com.torrelin.griplink.impl.program.templ;

import com.torrelin.griplink.impl.common.WRLabelHeader;
import com.torrelin.griplink.impl.listener.GriplinkComboBoxAction;
import com.torrelin.griplink.impl.listener.GriplinkComboBoxListener;
import com.torrelin.griplink.impl.style.Style;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public abstract class GriplinkProgramNodeCmdView extends GriplinkProgramNodePanelView implements GriplinkComboBoxAction {

	// ======================================================
	// == Public members
	// == Data
	public JComboBox<String> cobAssignedPort;
	// ======================================================
	// == Protected members
	protected GriplinkComboBoxListener cobListener;
	/**
	 * Display strings for the combo box, in port order, so an entry's position equals its port
	 * number.
	 */
	protected ArrayList<String> alPorts = new ArrayList<String>();

	// ======================================================
	// == Public methods
	public GriplinkProgramNodeCmdView(Style style) {
		super(style);
	}

	protected void buildCmdUI(JPanel panelMainFrame, String title) {
		// create listeners
		this.cobListener = new GriplinkComboBoxListener(this);
		// create subPanels
		this.initExplanationPanel();
		this.initPortSelectionPanel();
		// Construct panel
		this.buildPanelUI(panelMainFrame, title);
	}

	public void initExplanationPanel() {
		JPanel pnlExplanation = new JPanel();
		this.subPanels.add(0, pnlExplanation);
	}

	protected void initPortSelectionPanel() {
		GridBagConstraints c = new GridBagConstraints();

		JPanel pnlPortSelection = new JPanel();
		pnlPortSelection.setLayout(new GridBagLayout());
		// Header
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 0, 10, 0);
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		pnlPortSelection.add(new WRLabelHeader(localResources.getString("NODE.CMD.LABELS.PORT_SELECTION.TEXT"), this.style.getHeaderFontSize(1)), c);
		// Ports ComboBox
		c.insets = new Insets(0, 0, 0, 0);
		// Appends without clearing the list, so a second call would leave 64 entries and a 64-item
		// combo box.
		for (int port = 0; port < 32; ++port) {
			this.alPorts.add(String.format("%s %d", localResources.getString("EXPRESSIONS.PORT"), port));
		}
		this.cobAssignedPort = new JComboBox<String>(this.alPorts.toArray(new String[this.alPorts.size()]));

		this.cobAssignedPort.setName(String.format("cobAssignedPort#%d", 0));
		// Attached after the combo box is filled, so the initial selection of item 0 does not
		// reach the listener.
		this.cobAssignedPort.addActionListener(this.cobListener);
		c.gridy++;
		pnlPortSelection.add(this.cobAssignedPort, c);
		// Needs the explanation panel already at index 0; otherwise this insert at index 1 throws
		// IndexOutOfBoundsException.
		this.subPanels.add(1, pnlPortSelection);
	}
}
