/*
 * The panel view for the Disconnect node shows only an explanatory text. buildUI first inserts
 * that text into the base class's subPanels, then lets the base class assemble the main panel
 * under the name "pnlBye". The order matters: the explanation must already be in subPanels when
 * buildPanelUI runs.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodePanelView;
import com.torrelin.griplink.impl.style.Style;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class GriplinkProgramNodeByeView extends GriplinkProgramNodePanelView implements SwingProgramNodeView<GriplinkProgramNodeByeContribution> {
	

    public GriplinkProgramNodeByeView(Style style) {
    	super(style);
    }

	
    @Override
    public void buildUI(final JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeByeContribution> provider) {
    	initExplanationPanel();
    	buildPanelUI(panelMainFrame, "pnlBye");		
    }
	
	
    //##########################################################################
    //								GUI Elements
    //##########################################################################
    
	@Override
	public void initExplanationPanel() {
		JPanel pnlExplanation = new JPanel();
		// A vertical BoxLayout stacks the panel's contents top to bottom.
		pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
		
		// Wrapping the text in an HTML paragraph lets the label show it as HTML, so long text can
		// wrap instead of staying on one line.
		pnlExplanation.add(new WRLabel(
				String.format("<html><p>%s</p></html>", localResources.getString("NODE.BYE.EXPLANATION.TEXT"))));
		
		// Inserting at index 0 puts the explanation ahead of any sub-panels already in the list.
		subPanels.add(0, pnlExplanation);
	}

}
