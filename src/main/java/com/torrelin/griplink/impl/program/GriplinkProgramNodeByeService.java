/*
 * Registers the Disconnect node with the robot's program editor. It supplies a fixed id and title,
 * forbids child nodes and sets the node's display position. For each node it builds a view and a
 * contribution bound to that view and the node's data model. The view's style is chosen from the
 * robot's major software version.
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

public class GriplinkProgramNodeByeService implements SwingProgramNodeService<GriplinkProgramNodeByeContribution, GriplinkProgramNodeByeView> {

	
	@Override
	public String getId() {
		// The URCap framework uses this id to tell this node type apart from the other program
		// node services.
		return "GriplinkProgramNodeBye";
	}

	
	@Override
	public void configureContribution(ContributionConfiguration configuration) {
		//Allow no child nodes
		configuration.setChildrenAllowed(false);
		// This display order places the node after Check Device, which uses 1.0.
		configuration.setDisplayOrderId(19d);
	}

	
	@Override
	public String getTitle(Locale locale) {
		return "GRIPLINK Disconnect";
	}

	
	@Override
	public GriplinkProgramNodeByeView createView(ViewAPIProvider apiProvider) {
		//Choose style by software version of the robot
		SystemAPI systemAPI = apiProvider.getSystemAPI();
		// A major version of 5 or higher gets V5Style. Anything lower, for example 3, gets
		// V3Style.
		Style style = (systemAPI.getSoftwareVersion().getMajorVersion() >= 5) ? new V5Style() : new V3Style();
		
		return new GriplinkProgramNodeByeView(style);
	}
	

	@Override
	public GriplinkProgramNodeByeContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeByeView view, DataModel model,
			CreationContext context) {
		
		// The creation context is not used, so every node is built the same way.
		return new GriplinkProgramNodeByeContribution(apiProvider, view, model);
	}
	
	
}
