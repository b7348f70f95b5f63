/*
 * Registers the clamp program node with the URCap framework. It supplies the node's id and fixed
 * title, makes the node a leaf, and provides factories that pair each view with a contribution.
 * createView picks a visual style from the controller's major software version before the view
 * exists. createNode then wraps that view in a GriplinkProgramNodeClampContribution, whose
 * constructor links the view back to it through setContribution.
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

//This class represents all URCaps contribution in a central service class
public class GriplinkProgramNodeClampService
	   implements SwingProgramNodeService<GriplinkProgramNodeClampContribution, GriplinkProgramNodeClampView> {
		
	@Override
	public String getId() {
		return "GriplinkProgramNodeClamp";
	}
	
	@Override
	public void configureContribution(ContributionConfiguration configuration) {
		// Clamp nodes cannot hold child nodes, and 17 sets their display order among the nodes.
		configuration.setChildrenAllowed(false);
		configuration.setDisplayOrderId(17d);
	}
	
	@Override
	public String getTitle(Locale locale) {
		return "GRIPLINK Clamp";
	}
	
	@Override
	public GriplinkProgramNodeClampView createView(ViewAPIProvider apiProvider) {
		
		// check software version of controller
		SystemAPI systemAPI = apiProvider.getSystemAPI();
		Style style;
		// Example: a controller reporting major version 5 or later gets V5Style, while a 3.x
		// controller gets V3Style.
		if (systemAPI.getSoftwareVersion().getMajorVersion() >= 5) {
			style = new V5Style();
		} else {
			style = new V3Style();
		}
	    return new GriplinkProgramNodeClampView(style);
	}
	
	
	@Override
	public GriplinkProgramNodeClampContribution createNode( ProgramAPIProvider apiProvider,
															GriplinkProgramNodeClampView view,
															DataModel model, CreationContext context) {
		return new GriplinkProgramNodeClampContribution(apiProvider, view, model);
	}
}
