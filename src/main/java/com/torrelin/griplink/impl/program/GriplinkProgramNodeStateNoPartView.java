/*
 * Supplies the panel for the No Part node: one explanation label goes ahead of the inherited
 * sub-panels, and the shared panel builder then lays them into the main frame.
 */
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

public class GriplinkProgramNodeStateNoPartView extends GriplinkProgramNodePanelView implements SwingProgramNodeView<GriplinkProgramNodeStateNoPartContribution>
{
    public ArrayList<JCheckBox> alChbGrippers;

    public GriplinkProgramNodeStateNoPartView(Style style)
    {
        super(style);
    }

    @Override
    public void buildUI(JPanel panelMainFrame, final ContributionProvider<GriplinkProgramNodeStateNoPartContribution> programNode)
    {
        initExplanationPanel();
        // initExplanationPanel has to run first so that its panel is already in subPanels when the
        // builder lays them out.
        buildPanelUI(panelMainFrame, "pnlStateNoPart");
    }

    @Override
    public void initExplanationPanel()
    {
        JPanel pnlExplanation = new JPanel();
        pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
        // Wrapping the text in html lets the label break a long explanation across lines.
        pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>", localResources.getString("NODE.NOPART.EXPLANATION.TEXT"))));
        // Index 0 puts the explanation above any sub-panels already in the list.
        subPanels.add(0, pnlExplanation);
    }

}
