/*
 * Registers the multi-grip program node with the URCap framework. It supplies the node's id and
 * title, forbids child nodes and sets its place in the node list. It builds a view styled for the
 * robot's software generation, and a contribution tied to that view and to the node's data model.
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

//--- Multigrip Program Source for URCAP -------------------------------------------------------------------------------

/**
 * Service class for the <code>GriplinkProgramNodeMultigripContribution</code> and the <code>GriplinkProgramNodeMultigripView</code> .
 */
public class GriplinkProgramNodeMultigripService
	implements
	SwingProgramNodeService<GriplinkProgramNodeMultigripContribution, GriplinkProgramNodeMultigripView> {

	//--- Class / Interface Methods ------------------------------------------------------

	@Override
	public String getId() {
		// Fixed node-type identifier, kept distinct from the "GriplinkProgramNodeMultirelease" id
		// of the sibling service.
		return "GriplinkProgramNodeMultigrip";
	}

	@Override
	public void configureContribution(ContributionConfiguration configuration) {
		configuration.setChildrenAllowed(false); // no sub-elements allowed within this node
		configuration.setDisplayOrderId(8.0); // specifies the order the node should appear in the node selection
	}

	@Override
	public String getTitle(Locale locale) {
		// The title is fixed English text and the locale argument is ignored.
		return "GRIPLINK Multi-Grip";
	}

	@Override
	public GriplinkProgramNodeMultigripView createView(ViewAPIProvider apiProvider) {
		final String  version;
		final Style   style;
		SystemAPI     systemAPI = apiProvider.getSystemAPI();

		// Any major version of 5 or higher maps to "5" and anything lower to "3". For example, a
		// 5.x system gets V5Style and a 3.x system gets V3Style.
		version = systemAPI.getSoftwareVersion().getMajorVersion() >= 5 ? "5" : "3";
		style   = version.equals("5") ? new V5Style() : new V3Style();

		// The chosen style is handed to the view's constructor, which passes it on to its base
		// class.
		return new GriplinkProgramNodeMultigripView(style);
	}

	@Override
	public GriplinkProgramNodeMultigripContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeMultigripView view, DataModel model, CreationContext context) {
		// The creation context is not used; each node gets a contribution bound to the view made
		// in createView and to its own data model.
		return new GriplinkProgramNodeMultigripContribution(apiProvider, view, model);
	}
}
