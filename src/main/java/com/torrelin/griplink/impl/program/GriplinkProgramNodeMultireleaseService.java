/*
 * Registers the multi-release program node with its fixed id and title, no child nodes and
 * position 9.0 in the node list. It pairs a view styled for the robot's software generation with a
 * multi-release contribution over the node's data model.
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

//--- Multirelease Program Source for URCAP ----------------------------------------------------------------------------

/**
 * Service class for the <code>GriplinkProgramNodeMultireleaseContribution</code> and the <code>GriplinkProgramNodeMultireleaseView</code> .
 */
public class GriplinkProgramNodeMultireleaseService
	implements
	SwingProgramNodeService<GriplinkProgramNodeMultireleaseContribution, GriplinkProgramNodeMultireleaseView> {

	//--- Class / Interface Methods ------------------------------------------------------

	@Override
	public String getId() {
		// Node-type identifier, kept distinct from the multi-grip service's
		// "GriplinkProgramNodeMultigrip".
		return "GriplinkProgramNodeMultirelease";
	}

	@Override
	public void configureContribution(ContributionConfiguration configuration) {
		configuration.setChildrenAllowed(false); // no sub-elements allowed within this node
		configuration.setDisplayOrderId(9.0); // specifies the order the node should appear in the node selection
	}

	@Override
	public String getTitle(Locale locale) {
		// Fixed English title with the locale ignored, while the contribution's own getTitle
		// returns a localized text.
		return "GRIPLINK Multi-Release";
	}

	@Override
	public GriplinkProgramNodeMultireleaseView createView(ViewAPIProvider apiProvider) {
		final String  version;
		final Style   style;
		SystemAPI     systemAPI = apiProvider.getSystemAPI();

		// A major version of 5 or higher selects V5Style and anything lower selects V3Style; for
		// example, a 3.x system gets V3Style.
		version = systemAPI.getSoftwareVersion().getMajorVersion() >= 5 ? "5" : "3";
		style   = version.equals("5") ? new V5Style() : new V3Style();

		return new GriplinkProgramNodeMultireleaseView(style);
	}

	@Override
	public GriplinkProgramNodeMultireleaseContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeMultireleaseView view, DataModel model, CreationContext context) {
		// The creation context is unused. The contribution keeps this view so openView can fill
		// its widgets from the data model.
		return new GriplinkProgramNodeMultireleaseContribution(apiProvider, view, model);
	}
}
