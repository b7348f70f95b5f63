/*
 * Stand-in for the robot host's API (com.ur.urcap.api), not the real API: only the types and members
 * that this plug-in calls, written from its callers so that the plug-in builds and runs here.
 */
package com.ur.urcap.api.domain.program.structure;

import com.ur.urcap.api.domain.program.nodes.ProgramNode;
import java.util.List;

/** A place in the program tree: a node and its children. */
public interface TreeNode {
	TreeNode addChild(ProgramNode child) throws TreeStructureException;

	List<TreeNode> getChildren();

	ProgramNode getProgramNode();

	void setChildSequenceLocked(boolean locked);
}
