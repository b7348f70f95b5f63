package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.program.nodes.ProgramNodeFactory;
import com.ur.urcap.api.domain.program.structure.TreeNode;
import com.ur.urcap.api.domain.program.structure.TreeStructureException;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeContribution;

/**
 * The {@link GriplinkProgramNodeStateHoldingContribution} class implements the {@link ProgramNodeContribution} for the "HOLDING State" command.
 * The separation into contribution and view is prerequisite to have the callback in the respective part of the architecture.
 * The ProgramNodeContribution provides the script code generation.
 * @see GriplinkProgramNodeStateHoldingService
 * @see GriplinkProgramNodeStateHoldingView
 * @see GriplinkProgramNodeContribution
 */
public class GriplinkProgramNodeStateHoldingContribution extends GriplinkProgramNodeContribution implements ProgramNodeContribution {
	
	/**
	 * Constructor
	 *
	 * @param apiProvider The API provider.
	 * @param view The corresponding view. The separation into contribution and view
	 *             is prerequisite to have the callback in the respective part of the architecture.
	 * @param model The data model.
	 */
	public GriplinkProgramNodeStateHoldingContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeStateHoldingView view, DataModel model) {
		// Call super constructor (with superAPI)
		super(apiProvider, view, model);
		
		// Erstelle den Subtree
		createSubtree();
	}

	@Override
	public void openView() {
		// Wird aufgerufen wenn der GUI Contributor geoeffnet wird
	}

	@Override
	public void closeView() {
		// Wird aufgerufen bevor die GUI Contributor verlassen wird
	}

	@Override
	public String getTitle() {
		return localResources.getString("NODE.HOLDING.TITLE");
	}
	
	@Override
	public boolean isDefined() {
		// The node has no user settings, so it is always complete.
		return true;
	}

	public void generateScript(ScriptWriter writer) {
		// The condition is written as literal script text. It only works if gripper_state and
		// S_HOLDING are names the surrounding script defines.
		writer.ifCondition("gripper_state == S_HOLDING");

		// Child nodes run only inside this if block.
		writer.writeChildren();
		// Closes the if opened above.
		writer.end();
	}
	
	/**
	 * Erstellt den Subtree mit einem Kommentarknoten
	 */
	private void createSubtree() {
		// Program model erzeugen
		ProgramModel programModel = programAPI.getProgramModel(); ProgramNodeFactory nf = programModel.getProgramNodeFactory(); TreeNode root = programModel.getRootTreeNode(this);
		// If the child cannot be added, the failure is logged and the node stays without its
		// comment.
		try {
			// Add comment node, unless a loaded or copied node has its children already
			if (root.getChildren().isEmpty()) {
				root.addChild(nf.createCommentNode().setComment("Holding a part"));
			}
		} catch (TreeStructureException exc) {
			GriplinkLog.logException(exc, "Failed to add child nodes");
		}
	}
}
