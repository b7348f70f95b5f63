/*
 * Registers the enable/disable program node with the URCap framework. It supplies the node's id,
 * title and place in the node list, and builds a view whose style depends on the robot software's
 * major version. Each new node contribution is then bound to that view and to its data model.
 * createNode receives a view as a parameter, so a view from createView must already exist when a
 * node is created.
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

public class GriplinkProgramNodeEnableService implements SwingProgramNodeService<GriplinkProgramNodeEnableContribution, GriplinkProgramNodeEnableView> {

	@Override
	public String getId() {
		return "GriplinkProgramNodeEnable";
	}

	@Override
	public void configureContribution(ContributionConfiguration configuration) {
		// Leaf node: nothing can be placed under it in the program tree.
		configuration.setChildrenAllowed(false);
		// Sort key among contributed nodes; the Flexgrip node uses 6.0, so it is listed before
		// this one at 13.0.
		configuration.setDisplayOrderId(13.0);
	}

	@Override
	public String getTitle(Locale locale) {
		return "GRIPLINK Enable/Disable";
	}

	@Override
	public GriplinkProgramNodeEnableView createView(ViewAPIProvider apiProvider) {
		SystemAPI systemAPI = apiProvider.getSystemAPI();
		Style style;
		// A major version of 5 or more selects V5Style; anything lower, for example 3, falls back
		// to V3Style.
		if (systemAPI.getSoftwareVersion().getMajorVersion() >= 5)
			style = new V5Style();
		else
			style = new V3Style();

		return new GriplinkProgramNodeEnableView(style);
	}

	@Override
	public GriplinkProgramNodeEnableContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeEnableView view, DataModel model, CreationContext context) {
		return new GriplinkProgramNodeEnableContribution(apiProvider, view, model);
	}

}
