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
 * The {@link GriplinkProgramNodeStateHoldingService} class implements the {@link SwingProgramNodeService} for the "HOLDING State" command.<br><br>
 * The purpose of this class is pretty simple: it simply returns the proper <code>id / title / view</code> and <code>contribution</code>
 * for the node that shall be displayed within the tool tree. Thereby the <code>contribution</code> class handles
 * the generation and the code logic of the program node. The <code>id</code> and the <code>title</code> are used to uniquely describe the node.
 *
 */
public class GriplinkProgramNodeStateHoldingService implements SwingProgramNodeService<GriplinkProgramNodeStateHoldingContribution, GriplinkProgramNodeStateHoldingView> {

	@Override
	public String getId() {
		// This id identifies the node type in saved programs, so changing it stops existing
		// programs from resolving this node.
		return "GriplinkProgramNodeStateHolding";
	}

	@Override
	public void configureContribution(ContributionConfiguration configuration) {
		// Users cannot insert this node from the toolbar. It only comes into existence through
		// code that creates it.
		configuration.setUserInsertable(false);
		// Children are required because generateScript wraps them in the holding-state condition.
		configuration.setChildrenAllowed(true);
	}
	
	@Override
	public String getTitle(Locale locale) {
		// The title is fixed and ignores the locale.
		return "GRIPLINK Holding";
	}

	@Override
	public GriplinkProgramNodeStateHoldingView createView(ViewAPIProvider apiProvider) {
		// Create the GUI
		
		// Lokale Variablen
		SystemAPI systemAPI = apiProvider.getSystemAPI();
		Style style;
		
		// Bestimme, ob Style V3 oder V5
		style = systemAPI.getSoftwareVersion().getMajorVersion() >= 5?  new V5Style() : new V3Style();

		// Erstelle das View
		return new GriplinkProgramNodeStateHoldingView(style);
	}

	@Override
	public GriplinkProgramNodeStateHoldingContribution createNode(ProgramAPIProvider apiProvider, GriplinkProgramNodeStateHoldingView view, DataModel model, CreationContext context) {
		// Create the node
		return new GriplinkProgramNodeStateHoldingContribution(apiProvider, view, model);
	}
}
