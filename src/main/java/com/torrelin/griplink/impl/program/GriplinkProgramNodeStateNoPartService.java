/*
 * Registers the No Part node type: it supplies the type id and title, lets the node hold children
 * but keeps users from inserting it, and pairs each new contribution with a view styled for the
 * running software version.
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

public class GriplinkProgramNodeStateNoPartService implements SwingProgramNodeService<GriplinkProgramNodeStateNoPartContribution, GriplinkProgramNodeStateNoPartView>
{

    public GriplinkProgramNodeStateNoPartService()
    {
    }

    @Override
    public String getId()
    {
        // Identifier of this node type, which the framework stores with programs that contain the
        // node.
        return "GriplinkProgramNodeStateNoPart";
    }

    @Override
    public void configureContribution(ContributionConfiguration configuration)
    {
        // Users cannot pick this node from the insert list.
        configuration.setUserInsertable(false);
        // Children are allowed so that the commands placed under the node run inside its if-block.
        configuration.setChildrenAllowed(true);
    }

    @Override
    public String getTitle(Locale locale)
    {
        return "GRIPLINK No Part";
    }

    @Override
    public GriplinkProgramNodeStateNoPartView createView(ViewAPIProvider apiProvider)
    {
        SystemAPI systemAPI = apiProvider.getSystemAPI();
        Style style;
        // Major version 5 or above selects V5Style; a 3.x system gets V3Style.
        if (systemAPI.getSoftwareVersion().getMajorVersion() >= 5)
        {
            style = new V5Style();
        }
        else
        {
            style = new V3Style();
        }
        return new GriplinkProgramNodeStateNoPartView(style);
    }

    @Override
    public GriplinkProgramNodeStateNoPartContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeStateNoPartView view, DataModel model, CreationContext context)
    {
        // The creation context is not consulted, so new and loaded nodes are built alike.
        return new GriplinkProgramNodeStateNoPartContribution(apiProvider, view, model);
    }

}
