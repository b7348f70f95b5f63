/*
 * Registers the GRIPLINK Release program node: its identifier, placement options and title. For
 * each node it creates a view styled for the running software version, then a contribution bound
 * to that view.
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
 * Contribution of type PROGRAM_NODE
 */
public class GriplinkProgramNodeReleaseService implements SwingProgramNodeService<GriplinkProgramNodeReleaseContribution, GriplinkProgramNodeReleaseView> {

	@Override
	public String getId() {
		return "GriplinkProgramNodeRelease";
	}

	@Override
	public void configureContribution(ContributionConfiguration configuration) {
		// Release nodes cannot hold child nodes in the program tree.
		configuration.setChildrenAllowed(false);
		configuration.setDisplayOrderId(5.0);
	}

	@Override
	public String getTitle(Locale locale) {
		// The title is the same for every locale passed in.
		return "GRIPLINK Release";
	}

	@Override
	public GriplinkProgramNodeReleaseView createView(ViewAPIProvider apiProvider) {
        SystemAPI systemAPI = apiProvider.getSystemAPI();
        // Major version 5 or higher gets V5Style, for example 5.x; lower versions, such as 3.x,
        // get V3Style.
        Style style = (systemAPI.getSoftwareVersion().getMajorVersion() >= 5) ? new V5Style() : new V3Style();
        return new GriplinkProgramNodeReleaseView(style);
	}

	@Override
	public GriplinkProgramNodeReleaseContribution createNode(ProgramAPIProvider apiProvider,
			GriplinkProgramNodeReleaseView view, DataModel model, CreationContext context) {
		// The contribution's constructor calls setContribution on this view, pairing each node
		// with its view.
		return new GriplinkProgramNodeReleaseContribution(apiProvider,view,model);
	}



}
