/*
 * Backs the grip program node: it keeps the assigned port and preset under the grip identifier,
 * gives the node a pair of holding and no-part child nodes, and writes its URScript.
 * generateScript resets gripper_state, calls GL_GRIP with the port, preset and socket name, then
 * reads the device state back into gripper_state. The children are then written directly when
 * exactly those two state nodes are present in that order; with any other child count they run
 * only in the holding state. openView restores the preset selection before the base view opens,
 * and triggerPresetLoad passes a port id to the view so it loads that port's presets.
 */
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
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution;

import java.util.Locale;
import java.util.Objects;

public class GriplinkProgramNodeGripContribution extends GriplinkProgramNodeCmdExtendedContribution
        implements ProgramNodeContribution {

    private final GriplinkProgramNodeGripView view;
    private static final String DATA_MODEL_IDENTIFIER = "grip";

    public GriplinkProgramNodeGripContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeGripView view, DataModel model) {
        super(apiProvider, view, model);
        this.view = view;
        // Gives the view a reference to this contribution.
        this.view.setContribution(this);
        // Adds the holding and no-part child nodes, in that order, which generateScript checks
        // for. A loaded or copied node has them already.
        createSubtree();
    }

    @Override
    public void openView() {
        // The stored preset is restored before the base class opens the view.
        this.restorePresetSelection(DATA_MODEL_IDENTIFIER);
        super.openView();
    }

    @Override
    protected void triggerPresetLoad(int portId) {
        // Without a view, no presets are loaded.
        if (view != null) {
            view.loadPresetsForSelectedPort(portId);
        }
    }

    @Override
    public void closeView() {
        super.closeView();
    }

    public String getTitle() {
        String strTitle = this.localResources.getString("NODE.GRIP.TITLE");
        return strTitle;
    }

    public boolean isDefined() {
        int assignedPort = this.getAssignedPort(DATA_MODEL_IDENTIFIER);
        int assignedPreset = this.getAssignedPreset(DATA_MODEL_IDENTIFIER);

        // Both values must be non-negative: port 0 with preset -1 is undefined, port 0 with preset
        // 2 is defined.
        return (assignedPort > -1 && assignedPreset > -1);
    }

    public void generateScript(ScriptWriter writer) {
        String socketName = getSocketName(DATA_MODEL_IDENTIFIER);
        int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
        int assignedPreset = getAssignedPreset(DATA_MODEL_IDENTIFIER);

        ProgramModel programModel;
	    ProgramNodeFactory nf;
        TreeNode root;

        // A failure reading the program tree is logged and ends generation before anything is
        // written, so this node then emits no script.
        try {
            programModel = this.programAPI.getProgramModel();
            nf = programModel.getProgramNodeFactory();
            root = programModel.getRootTreeNode(this);
        } catch(Exception exc) {
            GriplinkLog.logException(exc, "Failed to generate script");
            return;
        }

        writer.assign("gripper_state", "S_NOT_INITIALIZED");
        // Locale.US keeps the numbers in ASCII digits; port 1, preset 2 and socket s give
        // GL_GRIP(1,2,1,"s").
        writer.appendLine(String.format(Locale.US, "GL_GRIP(%d,%d,1,\"%s\")",assignedPort, assignedPreset,socketName));
        String cmdStr = String.format(Locale.US, "GL_DEVSTATE(%d,\"%s\")",assignedPort, socketName);
        writer.assign("gripper_state", cmdStr);
        writer.ifCondition("gripper_state == S_FAULT");
        writer.end();
        
        // With two children (holding / no part state nodes) these are written directly,
        // otherwise the children are only run in the holding state
        if(root.getChildren().size() == 2) {
            String strClassNameNode1 = root.getChildren().get(0).getProgramNode().getClass().getCanonicalName();
            String strClassNameNode2 = root.getChildren().get(1).getProgramNode().getClass().getCanonicalName();
            
            // New nodes are created only to read the class names of the two state node types for
            // comparison.
            String strClassNameHolding = nf.createURCapProgramNode(GriplinkProgramNodeStateHoldingService.class).getClass().getCanonicalName();
            String strClassNameNoPart = nf.createURCapProgramNode(GriplinkProgramNodeStateNoPartService.class).getClass().getCanonicalName();
    
            // Ensure nodes are in expected order
            if(Objects.equals(strClassNameNode1, strClassNameHolding) && Objects.equals(strClassNameNode2, strClassNameNoPart)) {
                writer.writeChildren();
            }
        }
        else {
            // Any other child count, including none or one, wraps the children in a check for the
            // holding state.
            writer.ifCondition("gripper_state == S_HOLDING");
            writer.writeChildren();
            writer.end();
        }

    }
    
    /**
     * On TreeStructureException the error is only logged, and any child already added stays in
     * place. Children are added only to a node that has none yet.
     */
    private void createSubtree() {
        ProgramModel programModel = this.programAPI.getProgramModel();
        ProgramNodeFactory nf = programModel.getProgramNodeFactory();
        TreeNode root = programModel.getRootTreeNode(this);
    	
        try {
            if (root.getChildren().isEmpty()) {
                root.addChild(nf.createURCapProgramNode(GriplinkProgramNodeStateHoldingService.class));
                root.addChild(nf.createURCapProgramNode(GriplinkProgramNodeStateNoPartService.class));
            }
            // The sequence is locked even when the children already existed, so the end user
            // cannot rearrange the state nodes whose order generateScript checks.
            root.setChildSequenceLocked(true);
        } catch(TreeStructureException exc) {
            GriplinkLog.logException(exc, "Failed to add child nodes");
        }
    }

    @Override
    protected String getPrefix() {
        // Returns the same identifier this node passes to its port and preset getters.
        return DATA_MODEL_IDENTIFIER;
    }
}
