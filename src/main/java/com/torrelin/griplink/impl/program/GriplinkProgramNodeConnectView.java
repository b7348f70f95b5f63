/*
 * Builds the Swing panel for the Connect node: an explanation block, then a three-row grid showing
 * the target address and a device-info cell. It also provides methods that rewrite that cell from
 * a proxy configuration or reset it to a not-connected message. The contribution writes the two
 * public labels directly, and they exist only after buildUI has run.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.torrelin.griplink.impl.common.ProxyConfig;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.common.WRLabelHeader;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodePanelView;
import com.torrelin.griplink.impl.style.Style;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class GriplinkProgramNodeConnectView extends GriplinkProgramNodePanelView implements SwingProgramNodeView<GriplinkProgramNodeConnectContribution> {

    /**
     * Filled by the contribution with the installation address; it shows "---" until then.
     */
    public WRLabel wrlGriplinkIp;
    /**
     * Rewritten by the background refresh, through updateGriplinkProxyConfig or resetGriplinkInfo.
     */
    public WRLabel wrlGriplinkInfo;


    public GriplinkProgramNodeConnectView(Style style) {
        super(style);
    }


    @Override
    public void buildUI(JPanel panelMainFrame, final ContributionProvider<GriplinkProgramNodeConnectContribution> programNode) {

        // The explanation panel is inserted at index 0, so it comes before every panel already in
        // subPanels, while the parameter panel is appended at the end.
        initExplanationPanel();
        initParamSelectionPanel();
        // Assembles the collected sub-panels into the main frame under the name pnlConnect.
        buildPanelUI(panelMainFrame, "pnlConnect");
    }


    @Override
    public void initExplanationPanel() {
        JPanel pnlExplanation = new JPanel();
        pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
        pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>", localResources.getString("NODE.CONNECT.EXPLANATION.TEXT"))));

        subPanels.add(0, pnlExplanation);
    }


    private void initParamSelectionPanel() {

        // One constraints object is reused for every cell, so the anchor, fill, insets and weight
        // set for the header carry over to all later cells; only grid position and width change
        // from cell to cell.
        GridBagConstraints c = new GridBagConstraints();

        JPanel pnlParamSelection = new JPanel();
        pnlParamSelection.setLayout(new GridBagLayout());


        //==============================================================================================
        // Row 0: Headers
        //==============================================================================================

        c.anchor = GridBagConstraints.PAGE_START;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);  // top, left, bottom, right
        c.weightx = 1;
        c.gridwidth = 2;  // number of columns: 2
        c.gridx = 0;
        c.gridy = 0;  // row number
        pnlParamSelection.add(new WRLabelHeader(localResources.getString("NODE.CONNECT.LABELS.CONNECT_TO_GRIPLINK.TEXT"), style.getHeaderFontSize(1)), c);


        //==============================================================================================
        // Row 1: Headers
        //==============================================================================================

        c.gridwidth = 1;
        // Setting gridwidth back to 1 splits the next rows into two columns, at x 0 and x 1.
        c.gridy++;  // new row

        pnlParamSelection.add(new WRLabel(String.format("<html><b>%s</b></html>", localResources.getString("EXPRESSIONS.IPADDRESS"))), c);
        c.gridx++;
        pnlParamSelection.add(new WRLabel(String.format("<html><b>%s</b></html>", localResources.getString("EXPRESSIONS.DEVICE_INFOS"))), c);


        //==============================================================================================
        // Row 2
        //==============================================================================================

        wrlGriplinkIp = new WRLabel("---");
        // gridx still holds 1 from the row above, so it must be reset to 0 before the new row
        // starts.
        c.gridx = 0;
        c.gridy++;  // new row
        pnlParamSelection.add(wrlGriplinkIp, c);

        wrlGriplinkInfo = new WRLabel(localResources.getString("EXPRESSIONS.NO_DATA_AVAILABLE"));
        c.gridx++;
        pnlParamSelection.add(wrlGriplinkInfo, c);


        //==============================================================================================

        subPanels.add(pnlParamSelection);
    }


    /**
     * Any value other than 0, 1 or 2, including negative values, gives UNKNOWN.
     */
    private String proxyRoleToStr(int proxyRole) {

        if (proxyRole == 0)         // Connecting to SINGLE (stand-alone) WRL Proxy
            return "STAND-ALONE";
        else if (proxyRole == 1)    // Connecting to WRL proxy MASTER
            return "MASTER";
        else if (proxyRole == 2)    // Connecting to WRL proxy SLAVE
            return "SLAVE";

        return "UNKNOWN";
    }


    public void updateGriplinkProxyConfig(ProxyConfig proxyConfig) {

        String griplinkInfoStr = "";
        griplinkInfoStr += "<table>";
        // The fixed 110 px first column keeps the caption width steady; for example, role 1 gives
        // one row with the localized role caption and MASTER.
        griplinkInfoStr += String.format("<tr><td style=\"width: 110px;\">%s</td><td>%s</td></tr>", localResources.getString("EXPRESSIONS.PROXY_ROLE"), proxyRoleToStr(proxyConfig.common.role));
        griplinkInfoStr += "</table>";
        // The outer html tags make the table markup be treated as HTML.
        wrlGriplinkInfo.setText(String.format("<html>%s</html>", griplinkInfoStr));
    }


    public void resetGriplinkInfo()
    {
        // Replaces any role table shown before with the localized not-connected text.
        wrlGriplinkInfo.setText(localResources.getString("NODE.CONNECT.LABELS.DEVICE_NOT_CONNECTED.TEXT"));
    }

}
