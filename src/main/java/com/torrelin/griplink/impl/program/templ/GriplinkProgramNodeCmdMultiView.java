/*
 * Builds the Swing panel for a command node that acts on several of 32 ports at once. The panel
 * has a header, four tabs of eight port checkboxes each, an optional wait-for-state checkbox and a
 * placeholder actions panel. buildCmdMultiUI first creates the listeners that the checkboxes and
 * the tabbed pane register with. It then fills the inherited subPanels list in display order and
 * hands it to buildPanelUI, which stacks the panels vertically. The checkboxes are also kept in
 * alChbPorts so subclasses can read or set them, and tab changes come back through
 * tabbedPaneAction.
 */
package com.torrelin.griplink.impl.program.templ;

import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.WRLabelHeader;
import com.torrelin.griplink.impl.listener.GriplinkButtonAction;
import com.torrelin.griplink.impl.listener.GriplinkButtonListener;
import com.torrelin.griplink.impl.listener.GriplinkCheckBoxAction;
import com.torrelin.griplink.impl.listener.GriplinkCheckBoxListener;
import com.torrelin.griplink.impl.listener.GriplinkTabbedPaneAction;
import com.torrelin.griplink.impl.listener.GriplinkTabbedPaneListener;
import com.torrelin.griplink.impl.style.Style;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public abstract class GriplinkProgramNodeCmdMultiView extends GriplinkProgramNodeCmdActionView implements GriplinkCheckBoxAction, GriplinkButtonAction, GriplinkTabbedPaneAction {

	// ======================================================
	// == Public members
	// == Data
	public ArrayList<JCheckBox> alChbPorts = new ArrayList<JCheckBox>();
	public JCheckBox chbMWaitforState;
	public JComboBox<String> cobWstrState;
	public ArrayList<JPanel> alPnlPortSelection = new ArrayList<JPanel>();
	// ======================================================
	// == Private members
	private GriplinkTabbedPaneListener tpnListener;
	// ======================================================
	// == Protected members
	protected ArrayList<String> alWstrStates = new ArrayList<String>();
	protected GriplinkCheckBoxListener chbListener;
	protected GriplinkButtonListener btnListener;
	/**
	 * Field initialisers run after the superclass constructor, so localResources is already loaded
	 * when this line reads it.
	 */
	protected String panelPortsSelectionTitle = localResources.getString("NODE.CMD_MULTI.LABELS.PORTS_SELECTION.TEXT");

	// ======================================================
	// == Public methods
	public GriplinkProgramNodeCmdMultiView(Style style) {
		super(style);
	}

	/**
	 * The listeners must exist before the init methods run, because those methods attach them to
	 * each new component. The resulting subPanels order is explanation, port selection, the
	 * optional wait-for-state panel, then actions.
	 */
	protected void buildCmdMultiUI(JPanel panelMainFrame, String title, boolean hasWstrCheckbox) {
		// create listeners
		this.chbListener = new GriplinkCheckBoxListener(this);
		this.btnListener = new GriplinkButtonListener(this);
		this.tpnListener = new GriplinkTabbedPaneListener(this);
		// create subPanels
		this.initExplanationPanel();
		this.initPortSelectionPanel();
		if (hasWstrCheckbox) {
			this.initWstrCheckboxPanel();
		}
		this.initActionsPanel();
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
		c.insets = new Insets(0, 0, 10, 0);
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		pnlPortSelection.add(new WRLabelHeader(localResources.getString("NODE.CMD_MULTI.LABELS.PORTS_SELECTION.TEXT"), this.style.getHeaderFontSize(1)), c);
		// Tabbed Pane
		JTabbedPane tpnPortSelection = new JTabbedPane();
		tpnPortSelection.setName(String.format("tpnPortSelection#%d", 0));
		// The listener is attached before any tab exists, so adding the first tab, which selects
		// index 0, can already reach tabbedPaneAction during construction.
		tpnPortSelection.addChangeListener(this.tpnListener);
		int slotCnt = 0;
		// loop start below
		for (slotCnt = 0; slotCnt < 8; slotCnt += 2) {
			JPanel pnlPanel = new JPanel();
			pnlPanel.setLayout(new GridBagLayout());
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, 0, 10, 0);
			c.weightx = 1.0;
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy = 0;
			// Checkboxes
			int portBegin = slotCnt * 4;
			// For slotCnt 2, portBegin is 8 and portEnd is (2 + 2) * 4 - 1 = 15.
			int portEnd = (slotCnt + 2) * 4 - 1;
			for (int port = portBegin; port <= portEnd; ++port) {
				JCheckBox chbCheckBox = new JCheckBox(String.format("%s %d", localResources.getString("EXPRESSIONS.PORT"), port));
				chbCheckBox.setName(String.format("chbPortSelection#%d", port));
				chbCheckBox.addActionListener(this.chbListener);
				this.alChbPorts.add(chbCheckBox);

				c.insets = new Insets(0, 0, 0, 0);
				c.weightx = 0.5;
				c.gridwidth = 1;
				// Places four checkboxes per row, so port 13 lands at column 1, row 4. Rows are
				// numbered by absolute port, so each tab uses different row numbers, but
				// GridBagLayout gives no height to rows without components.
				c.gridx = port % 4;
				c.gridy = 1 + port / 4;
				pnlPanel.add(chbCheckBox, c);
			}
			// end of loop
			String panelTitle = String.format("%d-%d", portBegin, portEnd);
			tpnPortSelection.addTab(panelTitle, pnlPanel);
		}

		c.insets = new Insets(0, 0, 0, 0);
		c.gridx = 0;
		// After the loop c.gridy holds the last checkbox row, 1 + 31 / 4 = 8, so the tabbed pane
		// goes to row 9, below the header at row 0. gridwidth and weightx still carry the last
		// checkbox's values of 1 and 0.5.
		c.gridy++;
		pnlPortSelection.add(tpnPortSelection, c);
		// Requires the explanation panel to be at index 0 already; on an empty list this insert
		// throws IndexOutOfBoundsException.
		this.subPanels.add(1, pnlPortSelection);
	}

	protected void initWstrCheckboxPanel() {
		GridBagConstraints c = new GridBagConstraints();

		JPanel pnlWstrStateCheckbox = new JPanel();
		pnlWstrStateCheckbox.setLayout(new GridBagLayout());
		// Header
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 10, 0);
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;

		pnlWstrStateCheckbox.add(
				new WRLabelHeader(localResources.getString("NODE.CMD_MULTI.LABELS.MWAITFOR_SELECTION.TEXT"), this.style.getHeaderFontSize(1)), c);
		// Wstr State checkbox
		c.insets = new Insets(0, 0, 0, 0);
		this.chbMWaitforState = new JCheckBox(String.format("%s", localResources.getString("CHECKBOX.MWAITFOR_STATE.TEXT")));
		this.chbMWaitforState.setName(String.format("chbMWaitforState#%d", 0));
		this.chbMWaitforState.addActionListener(this.chbListener);
		// Places the checkbox at row 1, directly below the header.
		c.gridy++;
		pnlWstrStateCheckbox.add(this.chbMWaitforState, c);
		// Appended rather than inserted, so it lands after the port selection panel and before the
		// actions panel, which initActionsPanel appends later.
		this.subPanels.add(pnlWstrStateCheckbox);
	}

	protected void initActionsPanel() {
		JPanel pnlActions = new JPanel();
		this.subPanels.add(pnlActions);
	}

	@Override
	public void buttonAction(JButton btn, String elementType, int elementIdx) {
	}

	@Override
	public void tabbedPaneAction(JTabbedPane tpn, String elementType, int elementIdx, int selectedIndex) {
		// Selecting any of the four tabs has no effect. Any other index is logged as an error.
		if (elementType.equals("tpnPortSelection")) {
			if (selectedIndex == 0) {

			}
			else if (selectedIndex >= 1 && selectedIndex <= 3) {

			}
			else {
				// With four tabs, only indices outside 0 to 3, such as -1 when no tab is selected,
				// reach this error log.
				GriplinkLog.error("[VIEW][HANDLER] TabbedPane event handler: Unknown tab index " + selectedIndex);
			}
		}
		else {
			GriplinkLog.error("[VIEW][HANDLER] TabbedPane event handler: Unknown tabbed pane '" + elementType + "'");
		}
	}
}
