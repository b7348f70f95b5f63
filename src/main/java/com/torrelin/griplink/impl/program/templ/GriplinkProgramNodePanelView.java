/*
 * Lays out the subPanels that subclasses collect into one vertical column inside pnlMain and
 * places that column in the centre of the given frame. Subclasses must fill subPanels before
 * calling buildPanelUI, since it reads the list only once.
 */
package com.torrelin.griplink.impl.program.templ;

import com.torrelin.griplink.impl.style.Style;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPanel;

public abstract class GriplinkProgramNodePanelView extends GriplinkProgramNodeView {

	protected JPanel pnlMain;
	protected JPanel pnlPlaceholder;
	protected ArrayList<JPanel> subPanels = new ArrayList<JPanel>();

	protected GriplinkProgramNodePanelView(Style style) {
		super(style);
	}

	protected void buildPanelUI(JPanel panelMainFrame, String title) {
		this.buildBasicUI(panelMainFrame);

		// Construct panel
		this.pnlMain = new JPanel();
		this.pnlMain.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 0, 0, 0);
		c.weightx = 1.0;
		// A weighty of 1.0 on every row shares spare height evenly between the stacked panels.
		c.weighty = 1.0;
		// put all subPanels into the main panel
		c.gridx = 0;
		c.gridy = 0;
		Iterator<JPanel> iter = this.subPanels.iterator();
		while (iter.hasNext()) {
			// Rows follow list order; with four subpanels they take rows 0 to 3, and the
			// placeholder hook receives gridy 4.
			this.pnlMain.add(iter.next(), c);
			c.gridy++;
		}
		// build a placeholder
		this.buildPlaceholder(c);
		panelMainFrame.add(pnlMain, BorderLayout.CENTER);
	}


	public void initExplanationPanel() {
		JPanel pnlExplanation = new JPanel();
		this.subPanels.add(0, pnlExplanation);
	}

	/**
	 * Receives the constraints with gridy already on the first free row below the subpanels.
	 */
	protected void buildPlaceholder(GridBagConstraints gbc) {
		// do nothing in base class for now
	}
}
