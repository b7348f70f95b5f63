/*
 * Builds a program node that wraps its child nodes in a script if-block, so they run only when the
 * robot-side gripper_state equals S_NO_PART. On construction it takes this node's subtree from the
 * program model and adds one comment child when the node has none yet. The node has nothing to
 * configure, so it always reports itself defined and its view hooks do nothing.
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
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeContribution;

public class GriplinkProgramNodeStateNoPartContribution extends GriplinkProgramNodeContribution implements ProgramNodeContribution
{

    public GriplinkProgramNodeStateNoPartContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeStateNoPartView view, DataModel model)
    {
        super(apiProvider, view, model);
        // The default comment child is added only to a node without children, not to one that
        // is loaded or copied with its children.
        createSubtree();
    }

    @Override
    public void openView()
    {
    }

    @Override
    public void closeView()
    {
    }

    @Override
    public String getTitle()
    {
        return localResources.getString("NODE.NOPART.TITLE");
    }

    @Override
    public boolean isDefined()
    {
        // There are no settings, so the node is never shown as undefined in the program tree.
        return true;
    }

    @Override
    public void generateScript(ScriptWriter writer)
    {
        writer.ifCondition("gripper_state == S_NO_PART");
        // The children's script is emitted inside the if-block, and end() closes that block after
        // them.
        writer.writeChildren();
        writer.end();
    }

    private void createSubtree()
    {
        ProgramModel programModel = programAPI.getProgramModel();
        ProgramNodeFactory nf = programModel.getProgramNodeFactory();
        // getRootTreeNode(this) gives the subtree rooted at this node, so children added here sit
        // under it.
        TreeNode root = programModel.getRootTreeNode(this);

        try
        {
            if (root.getChildren().isEmpty())
            {
                root.addChild(nf.createCommentNode().setComment("Not holding a part"));
            }
        }
        catch (TreeStructureException exc)
        {
            // On failure the node stays without the comment child, and construction still
            // completes.
            GriplinkLog.logException(exc, "Failed to add child nodes");
        }
    }

}
