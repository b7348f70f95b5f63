/*
 * Registers the Flexgrip program node with the URCap framework. It supplies the node's id, title
 * and place in the node list, and builds a view styled for the running software version. Each new
 * node contribution is bound to that view and to its data model.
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

public class GriplinkProgramNodeFlexgripService implements SwingProgramNodeService<GriplinkProgramNodeFlexgripContribution, GriplinkProgramNodeFlexgripView> {

	@Override
	public String getId() {
		return "GriplinkProgramNodeFlexgrip";
	}

	@Override
	public void configureContribution(ContributionConfiguration configuration) {
		// Leaf node: no child nodes can be added beneath it.
		configuration.setChildrenAllowed(false);
		// A sort key of 6.0 places this node before the enable/disable node at 13.0.
		configuration.setDisplayOrderId(6.0);
	}

	@Override
	public String getTitle(Locale locale) {
		return "GRIPLINK Flexgrip";
	}

	@Override
	public GriplinkProgramNodeFlexgripView createView(ViewAPIProvider apiProvider) {
		SystemAPI systemAPI = apiProvider.getSystemAPI();
		Style style;
		// Software major version 5 or later uses V5Style; for example, version 3 gets V3Style.
		if (systemAPI.getSoftwareVersion().getMajorVersion() >= 5)
			style = new V5Style();
		else
			style = new V3Style();

		return new GriplinkProgramNodeFlexgripView(style);
	}

	@Override
	public GriplinkProgramNodeFlexgripContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeFlexgripView view, DataModel model, CreationContext context) {
		// The contribution registers itself with the view in its constructor.
		return new GriplinkProgramNodeFlexgripContribution(apiProvider, view, model);
	}

}
