/*
 * Registers the set-grip-config program node with the URCap framework: a fixed id, no child nodes,
 * display order 2 and a fixed English title. It builds one view styled for the running PolyScope
 * major version and creates a contribution for each node that is bound to that view.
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

public class GriplinkProgramNodeSetgripconfigService
	implements SwingProgramNodeService<GriplinkProgramNodeSetgripconfigContribution, GriplinkProgramNodeSetgripconfigView> {

	@Override
	public String getId() {
		return "GriplinkProgramNodeSetgripconfig";
	}

	@Override
	public void configureContribution(ContributionConfiguration configuration) {
		// if set to true, other contributed URCaps will be allowed
		// to create contributions as children to this contribution.
		configuration.setChildrenAllowed(false);
		// Sets where this node appears among the contributed program nodes, relative to the
		// others' order ids.
		configuration.setDisplayOrderId(2);
	}

	@Override
	public String getTitle(Locale locale) {
		return "GRIPLINK Set Grip Conf";
	}

	@Override
	public GriplinkProgramNodeSetgripconfigView createView(ViewAPIProvider apiProvider) {
		SystemAPI systemAPI = apiProvider.getSystemAPI();
		// Major version 5 or above gets V5Style; for example, version 3 gets V3Style.
		Style style = systemAPI.getSoftwareVersion().getMajorVersion() >= 5 ? new V5Style() : new V3Style();

		return new GriplinkProgramNodeSetgripconfigView(style);
	}

	@Override
	public GriplinkProgramNodeSetgripconfigContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeSetgripconfigView view, DataModel model, CreationContext context) {
		// The creation context is not used, so new and loaded nodes are built the same way.
		return new GriplinkProgramNodeSetgripconfigContribution(apiProvider, view, model);
	}
}
