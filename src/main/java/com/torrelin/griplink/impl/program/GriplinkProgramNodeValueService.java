/*
 * Registers the Value node type: a fixed id and title, no children, a place in the insert list,
 * and a view styled for the software version the robot runs. Each node it creates gets a new
 * contribution bound to the given view and data model.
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

public class GriplinkProgramNodeValueService implements SwingProgramNodeService<GriplinkProgramNodeValueContribution, GriplinkProgramNodeValueView> {

    @Override
    public String getId() {
        // Identifier of this node type, which the framework stores with the programs that use it.
        return "GriplinkProgramNodeValue";
    }

    @Override
    public void configureContribution(ContributionConfiguration configuration) {
        // The node emits only one assignment, so it holds no child nodes.
        configuration.setChildrenAllowed(false);
        // Sets this node's position among the contributed nodes in the insert list.
        configuration.setDisplayOrderId(12);
    }

    @Override
    public String getTitle(Locale locale) {
        return "GRIPLINK Value";
    }

    @Override
    public GriplinkProgramNodeValueView createView(ViewAPIProvider apiProvider) {
        SystemAPI systemAPI = apiProvider.getSystemAPI();
        Style style;

        // Choose the style by software major version (V3/V5)
        if (systemAPI.getSoftwareVersion().getMajorVersion() >= 5) {
            style = new V5Style();
        } else {
            style = new V3Style();
        }

        return new GriplinkProgramNodeValueView(style);
    }

    @Override
    public GriplinkProgramNodeValueContribution createNode(ProgramAPIProvider apiProvider,
            GriplinkProgramNodeValueView view, DataModel model,
            CreationContext context) {
        // The creation context is ignored, so new, loaded and copied nodes are built the same way.
        return new GriplinkProgramNodeValueContribution(apiProvider, view, model);
    }
}
