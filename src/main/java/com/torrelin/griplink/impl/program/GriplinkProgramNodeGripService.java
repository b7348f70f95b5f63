/*
 * Registers the grip node type with PolyScope: a fixed id and English title, children allowed so
 * the node can hold its state nodes, and display order 4. createView picks the UI style from the
 * robot software's major version. createNode builds a new contribution for each node, which links
 * itself to the given view and adds its child nodes.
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

public class GriplinkProgramNodeGripService
implements SwingProgramNodeService<GriplinkProgramNodeGripContribution, GriplinkProgramNodeGripView> {

    public String getId() {
        return "GriplinkProgramNodeGrip";
    }

    public void configureContribution(ContributionConfiguration configuration) {
        configuration.setChildrenAllowed(true);
        configuration.setDisplayOrderId(4);
    }

    public String getTitle(Locale locale) {
        // The locale is ignored, so the title is always English.
        return "GRIPLINK Grip";
    }

    @Override
    public GriplinkProgramNodeGripView createView(ViewAPIProvider apiProvider) {
        SystemAPI systemAPI = apiProvider.getSystemAPI();

        // Major version 5 or later gets V5Style; anything lower, such as version 3, gets V3Style.
        Style style = systemAPI.getSoftwareVersion().getMajorVersion() >= 5 ? new V5Style() : new V3Style();

        GriplinkProgramNodeGripView view = new GriplinkProgramNodeGripView(style);
        return view;
    }

    @Override
    public GriplinkProgramNodeGripContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeGripView view, DataModel model, CreationContext context) {
        GriplinkProgramNodeGripContribution contribution = new GriplinkProgramNodeGripContribution(apiProvider, view, model);
        return contribution;
    }
}
