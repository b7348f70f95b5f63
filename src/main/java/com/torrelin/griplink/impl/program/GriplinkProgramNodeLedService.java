/*
 * Registers the LED program node with the URCap framework. It supplies the node id, title and
 * insertion settings, and it picks a Swing style from the robot software's major version. It
 * creates the view and builds one contribution for each node instance.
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

/**
 * GRIPLINK LED Node
 */
public class GriplinkProgramNodeLedService 
    implements SwingProgramNodeService<GriplinkProgramNodeLedContribution, GriplinkProgramNodeLedView> {

    @Override
    public String getId() {
        return "GriplinkProgramNodeLed";
    }

    @Override
    public void configureContribution(ContributionConfiguration configuration) {
        // The node cannot hold child nodes, and 18.0 sets its position in the node list relative
        // to other nodes' display order ids.
        configuration.setChildrenAllowed(false);
        configuration.setDisplayOrderId(18.0);
    }

    @Override
    public String getTitle(Locale locale) {
        // The title is fixed and does not vary with the locale argument.
        return "GRIPLINK LED";
    }

    @Override
    public GriplinkProgramNodeLedView createView(ViewAPIProvider apiProvider) {
        SystemAPI systemAPI = apiProvider.getSystemAPI();
        Style style;
        // Major version 5 or higher selects V5Style; for example, major version 3 falls through to
        // V3Style.
        if (systemAPI.getSoftwareVersion().getMajorVersion() >= 5) {
            style = new V5Style();
        }
        else {
            style = new V3Style();
        }
        return new GriplinkProgramNodeLedView(style);
    }

    @Override
    public GriplinkProgramNodeLedContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeLedView view, 
        DataModel model, CreationContext context) {
        // The creation context is not used; each call builds a new contribution bound to the given
        // view and that node's data model.
        return new GriplinkProgramNodeLedContribution(apiProvider, view, model);        
    }
}
