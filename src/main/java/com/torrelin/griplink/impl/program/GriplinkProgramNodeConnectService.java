/*
 * Registers the Connect node type: it names the node, forbids child nodes, chooses a view style
 * from the controller's major software version, and wraps the view and data model it is given in a
 * new contribution.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.program.ContributionConfiguration;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.torrelin.griplink.impl.style.Style;
import com.torrelin.griplink.impl.style.V3Style;
import com.torrelin.griplink.impl.style.V5Style;

import java.util.Locale;

public class GriplinkProgramNodeConnectService implements SwingProgramNodeService<GriplinkProgramNodeConnectContribution, GriplinkProgramNodeConnectView> {

    public String getId() {
        // Distinct from the Devstate node's id, so the two node types are told apart.
        return "GriplinkProgramNodeConnect";
    }


    public void configureContribution(ContributionConfiguration configuration) {
        configuration.setChildrenAllowed(false);
        // Ordering key for this node type; the Devstate service uses 10.
        configuration.setDisplayOrderId(0d);
    }


    @Override
    public String getTitle(Locale locale) {
        // Fixed English title; the contribution's own getTitle uses localized text instead.
        return "GRIPLINK Connect";
    }


    @Override
    public GriplinkProgramNodeConnectView createView(ViewAPIProvider apiProvider) {

        SystemAPI systemAPI = apiProvider.getSystemAPI();

        //Set different style for different versions
        Style style;

        // Major version 5 or higher gets V5Style, and anything lower, such as 3 or 4, gets
        // V3Style.
        if (systemAPI.getSoftwareVersion().getMajorVersion() >= 5)
            style = new V5Style();
        else
            style = new V3Style();

        return new GriplinkProgramNodeConnectView(style);
    }


    @Override
    public GriplinkProgramNodeConnectContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeConnectView view, DataModel model, CreationContext context) {
        // The creation context is not used, so new and loaded nodes are built the same way.
        return new GriplinkProgramNodeConnectContribution(apiProvider, view, model);
    }

}
