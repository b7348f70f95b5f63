/*
 * Registers the Flexrelease program node with PolyScope by supplying its id, title and node
 * configuration. createView builds a view styled for the running software's major version, and
 * createNode then wraps the view it receives and the node's data model in a new contribution.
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

// <editor-fold defaultstate="collapsed" desc="SwingProgramNodeService">
public class GriplinkProgramNodeFlexreleaseService implements SwingProgramNodeService<GriplinkProgramNodeFlexreleaseContribution, GriplinkProgramNodeFlexreleaseView> {
// </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Init Program Node">

    // <editor-fold defaultstate="collapsed" desc="Contribution">

    @Override
    public String getId() {
        return "GriplinkProgramNodeFlexrelease";
    }

    @Override
    public void configureContribution(ContributionConfiguration configuration) {
        // Flexrelease is a leaf node, so no child nodes can be placed beneath it.
        configuration.setChildrenAllowed(false);
        configuration.setDisplayOrderId(7.0);
    }

    @Override
    public String getTitle(Locale locale) {
        // The locale argument is ignored, so this title is the same in every language.
        return "GRIPLINK Flexrelease";
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="View">

    @Override
    public GriplinkProgramNodeFlexreleaseView createView(ViewAPIProvider apiProvider) {
        SystemAPI systemAPI = apiProvider.getSystemAPI();
        // Major version 5 or higher selects V5Style; any lower version, such as 3, selects
        // V3Style.
        final Style style = (systemAPI.getSoftwareVersion().getMajorVersion() >= 5) ? new V5Style() : new V3Style();
        return new GriplinkProgramNodeFlexreleaseView(style);
    }

    @Override
    public GriplinkProgramNodeFlexreleaseContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeFlexreleaseView view, DataModel model, CreationContext context) {
        // The creation context is not read, so new and loaded nodes are built the same way.
        return new GriplinkProgramNodeFlexreleaseContribution(apiProvider, view, model);
    }
    // </editor-fold>
    // </editor-fold>
}
