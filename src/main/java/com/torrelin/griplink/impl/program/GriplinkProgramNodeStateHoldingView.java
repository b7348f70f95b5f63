package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodePanelView;
import com.torrelin.griplink.impl.style.Style;

import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The {@link GriplinkProgramNodeStateHoldingView} class implements the {@link GriplinkProgramNodePanelView} for the "HOLDING State" command.<br><br>
 * The separation into contribution and view is prerequisite to have the callback in the respective part of the architecture.
 * @see GriplinkProgramNodeStateHoldingService
 * @see GriplinkProgramNodeStateHoldingContribution
 * @see GriplinkProgramNodePanelView
 */
public class GriplinkProgramNodeStateHoldingView extends GriplinkProgramNodePanelView implements SwingProgramNodeView<GriplinkProgramNodeStateHoldingContribution> {
	
	public ArrayList<JCheckBox> alChbGrippers;
	
	/**
	 * Konstruktor fuer diese Klasse
	 * @param style - Darstellungsstil der Oberflaeche
	 *
	 */
	public GriplinkProgramNodeStateHoldingView(Style style) {
		super(style);
	}

	/**
	 * The provider is not kept because this view has no handlers that need the data model.
	 */
	@Override
	public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeStateHoldingContribution> programNode) {
		// Initialisierung des Erklaerungsbereiches
		initExplanationPanel();
		
		// Erstelle / berechne die Oberflaeche
		buildPanelUI(panelMainFrame, "pnlStateHolding");
	}
	
	@Override
	public void initExplanationPanel() {
		JPanel pnlExplanation;
		pnlExplanation = new JPanel(); pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
		pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>", localResources.getString("NODE.HOLDING.EXPLANATION.TEXT"))));
		// Index 0 keeps the explanation at the top.
		subPanels.add(0, pnlExplanation);
	}
}
