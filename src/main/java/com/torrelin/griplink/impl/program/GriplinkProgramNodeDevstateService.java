/*
 * Registers the Get Dev State node type: it names the node, forbids children, chooses a view style
 * from the controller's major software version, and builds the contribution from the view and data
 * model it receives.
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

public class GriplinkProgramNodeDevstateService implements SwingProgramNodeService<GriplinkProgramNodeDevstateContribution, GriplinkProgramNodeDevstateView> {

    public String getId() {
        // Distinct from the Connect node's id, so the two node types stay separate.
        return "GriplinkProgramNodeDevstate";
    }


    public void configureContribution(ContributionConfiguration configuration) {
        configuration.setChildrenAllowed(false);
        // Ordering key 10, above the 0 used by the Connect service.
        configuration.setDisplayOrderId(10d);
    }


    @Override
    public String getTitle(Locale locale) {
        // Fixed English title; the contribution's getTitle returns localized text instead.
        return "GRIPLINK Get Dev State";
    }


    @Override
    public GriplinkProgramNodeDevstateView createView(ViewAPIProvider apiProvider) {

        SystemAPI systemAPI = apiProvider.getSystemAPI();

        //Set different style for different versions
        Style style;

        // Version 5 and later use V5Style, while 3 or 4 fall back to V3Style.
        if (systemAPI.getSoftwareVersion().getMajorVersion() >= 5)
            style = new V5Style();
        else
            style = new V3Style();

        return new GriplinkProgramNodeDevstateView(style);
    }


    @Override
    public GriplinkProgramNodeDevstateContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeDevstateView view, DataModel model, CreationContext context) {
        // The creation context is ignored, so new and loaded nodes are built the same way.
        return new GriplinkProgramNodeDevstateContribution(apiProvider, view, model);
    }
}
