/*
 * Registers the Check Device node with the robot's program editor. It supplies a fixed id and
 * title, forbids child nodes and places the node first in the display order. For each node,
 * createView builds a view styled for the robot's major software version. createNode then builds a
 * contribution bound to that view and the node's data model.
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

public class GriplinkProgramNodeCheckDeviceService implements 
	SwingProgramNodeService<GriplinkProgramNodeCheckDeviceContribution, GriplinkProgramNodeCheckDeviceView> {

	
	@Override
	public String getId() {
		// The URCap framework uses this id to tell this node type apart from the Disconnect node
		// and other services.
		return "GriplinkProgramNodeCheckDevice";
	}

	
	@Override
	public void configureContribution(ContributionConfiguration configuration) {
		//Allow no child nodes
		configuration.setChildrenAllowed(false);
		// A display order of 1.0 places this node before Disconnect, which uses 19.
		configuration.setDisplayOrderId(1.0d);
	}

	@Override
	public String getTitle(Locale locale) {
		return "GRIPLINK Check Device";
	}

	
	@Override
	public GriplinkProgramNodeCheckDeviceView createView(ViewAPIProvider apiProvider) {
		//Choose style by software version of the robot
		SystemAPI systemAPI = apiProvider.getSystemAPI();
		// A major version of 5 or higher gets V5Style, and lower versions get V3Style.
		Style style = (systemAPI.getSoftwareVersion().getMajorVersion() >= 5) ? new V5Style() : new V3Style();
		
		return new GriplinkProgramNodeCheckDeviceView(style);
	}
	

	@Override
	public GriplinkProgramNodeCheckDeviceContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeCheckDeviceView view, DataModel model,
			CreationContext context) {
		
		// The contribution's constructor registers itself with this view, so the view must be the
		// one createView returned for this node.
		return new GriplinkProgramNodeCheckDeviceContribution(apiProvider, view, model);
	}

}
