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

/**
 * GriplinkProgramNodeDisableService:
 * Defines the programmable node and creates the view and contribution handler 
 * for URControl to use.
 * 
 */
public class GriplinkProgramNodeDisableService 
	implements SwingProgramNodeService <GriplinkProgramNodeDisableContribution,GriplinkProgramNodeDisableView> {
	
	/**
	 * Return a ID of the node.
	 * 
	 * @see com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService#getId()
	 */
	@Override
	public String getId() {
		// URCap stores this ID with saved programs, so changing it stops existing programs from
		// finding this node.
		return "GriplinkProgramNodeDisable";
	}

	/**
	 * Configure the contribution.
	 * 
	 * @see com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService#configureContribution(com.ur.urcap.api.contribution.program.ContributionConfiguration)
	 */
	@Override
	public void configureContribution(ContributionConfiguration configuration) {
		// The node has no children
		configuration.setChildrenAllowed(false);
		// Set sort order in program tree
		configuration.setDisplayOrderId(14.0);
	}

	/**
	 * Return a name for the node (tree entry).
	 * 
	 * @see com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService#getTitle(java.util.Locale)
	 */
	@Override
	public String getTitle(Locale locale) {
		// The title is fixed and ignores the locale argument.
		return "GRIPLINK Disable";
	}

	/**
	 * Create and return the swing view.
	 * 
	 * @see com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService#createView(com.ur.urcap.api.contribution.ViewAPIProvider)
	 */
	@Override
	public GriplinkProgramNodeDisableView createView(ViewAPIProvider apiProvider) {
		// Retrieve system api handler
		SystemAPI systemAPI = apiProvider.getSystemAPI();
		// Determine GUI style
		Style style = systemAPI.getSoftwareVersion().getMajorVersion() >= 5 ? new V5Style() : new V3Style();

		return new GriplinkProgramNodeDisableView(style);
	}

	/**
	 * Create and return the command contribution (contribution handler)
	 * 
	 * @see com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService#createNode(com.ur.urcap.api.contribution.program.ProgramAPIProvider, com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView, com.ur.urcap.api.domain.data.DataModel, com.ur.urcap.api.contribution.program.CreationContext)
	 */
	@Override
	public GriplinkProgramNodeDisableContribution createNode(
			ProgramAPIProvider apiProvider,GriplinkProgramNodeDisableView view,
			DataModel model, CreationContext context) {
		// The creation context is not used, so new, loaded and copied nodes are all built the same
		// way.
		return new GriplinkProgramNodeDisableContribution(apiProvider,view, model);
	}

}
