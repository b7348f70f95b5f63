/*
 * Registers the Set Value program node with the platform: a fixed id, a title, a display order and
 * no child nodes. A view is created with a style picked from the robot software's major version,
 * and createNode then builds a contribution for each node instance, which links itself to that
 * view.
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

public class GriplinkProgramNodeSetValueService implements SwingProgramNodeService<GriplinkProgramNodeSetValueContribution, GriplinkProgramNodeSetValueView> {

    /**
     * The returned id must stay unchanged, since the platform uses it to identify this node type.
     */
    @Override
    public String getId() {
        // Ensure that the ID string is unique.
        return "GriplinkProgramNodeSetValue";
    }

    @Override
    public void configureContribution(ContributionConfiguration configuration) {
        // The node is a leaf; no other program nodes can be inserted under it.
        configuration.setChildrenAllowed(false);
        // Sets where this node appears relative to the other node types in the program insertion
        // list.
        configuration.setDisplayOrderId(15.0);
    }

    @Override
    public String getTitle(Locale locale) {
        return "GRIPLINK Set Value";
    }

    @Override
    public GriplinkProgramNodeSetValueView createView(ViewAPIProvider apiProvider) {
        SystemAPI systemAPI = apiProvider.getSystemAPI();

        // set the style according to the installed version. There are small differences in the GUI design.
        Style style = (systemAPI.getSoftwareVersion().getMajorVersion() >= 5) ? new V5Style() : new V3Style();

        // The style was chosen just above: major version 5 or higher gives V5Style, so a 3.x
        // system gets V3Style.
        return new GriplinkProgramNodeSetValueView(style);
    }

    @Override
    public GriplinkProgramNodeSetValueContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeSetValueView view, DataModel model, CreationContext context) {
        // The contribution's constructor calls setContribution on this view, so the view points to
        // the node built most recently.
        return new GriplinkProgramNodeSetValueContribution(apiProvider, view, model);
    }
}
