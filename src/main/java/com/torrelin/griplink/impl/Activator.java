/*
 * Bootstraps the plugin when Polyscope loads the OSGi bundle. start builds one daemon service and
 * registers it. It then passes that same instance into the installation node service, so the
 * installation screen and the registered daemon share one object. Next it registers every program
 * node service and the toolbar service under their URCap service interfaces, all with null service
 * properties, and ends with a log line. stop does nothing but log.
 */
package com.torrelin.griplink.impl;

import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.contribution.toolbar.swing.SwingToolbarService;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.daemon.GriplinkDaemonService;
import com.torrelin.griplink.impl.installation.GriplinkInstallationNodeService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeByeService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeCheckDeviceService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeClampService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeConnectService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeDevstateService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeDisableService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeEnableService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeFlexgripService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeFlexreleaseService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeGetPositionService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeGripService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeHomeService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeLedService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeMultigripService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeMultireleaseService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeReleaseService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeSetValueService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeSetgripconfigService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeStateHoldingService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeStateNoPartService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeValueService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeWaitValueService;
import com.torrelin.griplink.impl.toolbar.GriplinkToolbarService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The Activator class is responsible for OSGI bundle bootstrapping.
 */
public class Activator implements BundleActivator {

	/**
	 * Bundle loading callback. Called by Polyscope.
	 */
	public void start(BundleContext context) throws Exception {
		
		
		/*
		 * Background daemon process.
		 */
		GriplinkDaemonService griplinkDaemonService = new GriplinkDaemonService();
		// The daemon must be created and registered first because the installation node service
		// below is constructed with this exact instance rather than a new one.
		context.registerService(DaemonService.class, griplinkDaemonService, null);
		
		/**
		 * Installation node.
		 * Displays and manages all option in the "Installation" tab.
		 */
		context.registerService(SwingInstallationNodeService.class, new GriplinkInstallationNodeService(griplinkDaemonService), null);

		/*
		 * Program nodes.
		 * All Griplink program node services
		 */
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeCheckDeviceService(), null);
		// Each program node type is a separate service object registered under the same
		// SwingProgramNodeService interface, so adding a node type means adding one more line like
		// these.
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeConnectService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeDevstateService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeEnableService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeFlexgripService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeFlexreleaseService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeGripService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeHomeService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeReleaseService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeStateHoldingService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeStateNoPartService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeSetgripconfigService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeWaitValueService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeByeService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeClampService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeDisableService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeGetPositionService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeLedService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeMultigripService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeMultireleaseService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeSetValueService(), null);
		context.registerService(SwingProgramNodeService.class, new GriplinkProgramNodeValueService(), null);
		
		/*
		 * Toolbar node.
		 * Displays and manages all options in the "Toolbar" tab.
		 */
		context.registerService(SwingToolbarService.class, new GriplinkToolbarService(), null);

		// GriplinkLog.info writes only when both debug mode and logging are on, and logging starts
		// disabled, so at bundle start this line is normally silent.
		GriplinkLog.info("[PLUGIN] Activator started");
	}


	/**
	 * Bundle unloading callback. Called by Polyscope.
	 */
	public void stop(BundleContext context) throws Exception {
		// Nothing is unregistered here because the OSGi framework removes the services a bundle
		// registered through its context when that bundle stops.
		GriplinkLog.info("[PLUGIN] Activator stopped");
	}

}
