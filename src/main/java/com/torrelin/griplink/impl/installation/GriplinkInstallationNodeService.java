package com.torrelin.griplink.impl.installation;

import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.torrelin.griplink.impl.daemon.GriplinkDaemonService;
import com.torrelin.griplink.impl.style.Style;
import com.torrelin.griplink.impl.style.V3Style;
import com.torrelin.griplink.impl.style.V5Style;

import java.util.Locale;

/**
 * Registers the GRIPLINK installation node and creates its view and contribution. The
 * contribution gets the daemon service to show the daemon's state.
 */
public class GriplinkInstallationNodeService implements SwingInstallationNodeService<GriplinkInstallationNodeContribution, GriplinkInstallationNodeView> {

	private final GriplinkDaemonService daemonService;

	
	public GriplinkInstallationNodeService(GriplinkDaemonService daemonService) {
		this.daemonService = daemonService;
	}

	
	@Override
	public String getTitle(Locale locale) {
		// Fixed English title regardless of locale, like the program node titles.
		return "GRIPLINK";
	}

	
	@Override
	public GriplinkInstallationNodeView createView(ViewAPIProvider apiProvider) {
		//Choose style by software version of the robot
		SystemAPI systemAPI = apiProvider.getSystemAPI();
		// Major version 5 and later get V5Style; any older version gets V3Style.
		Style style = (systemAPI.getSoftwareVersion().getMajorVersion() >= 5) ? new V5Style() : new V3Style();
		
		return new GriplinkInstallationNodeView(style);
	}
	

	@Override
	public GriplinkInstallationNodeContribution createInstallationNode(InstallationAPIProvider apiProvider, GriplinkInstallationNodeView view, DataModel model,
			CreationContext context) {
		// The contribution takes the daemon service before the data model.
		return new GriplinkInstallationNodeContribution(apiProvider, view, daemonService, model);
	}
	
	
}
