/*
 * Stand-in of the robot's control software (the host), not the product: it lets the plug-in's code
 * run here. This file: the host's program tree, its program model and its node factory.
 */
package standin.host;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.program.nodes.CommentNode;
import com.ur.urcap.api.domain.program.nodes.ProgramNode;
import com.ur.urcap.api.domain.program.nodes.ProgramNodeFactory;
import com.ur.urcap.api.domain.program.structure.TreeNode;
import com.ur.urcap.api.domain.program.structure.TreeStructureException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The program: a root holding the nodes the user added, each with the children that nodes create.
 * A contribution finds its own place in the tree with getRootTreeNode(this), even from inside its
 * constructor; the host later puts that same tree node into the program.
 */
final class ProgramTree implements ProgramModel, ProgramNodeFactory {

	private final Host host;
	/** The program itself; its children are the nodes added by the user. */
	final Node root = new Node(null);
	/** The tree node of each contribution, by identity. */
	private final Map<ProgramNodeContribution, Node> nodes = new IdentityHashMap<ProgramNodeContribution, Node>();

	ProgramTree(Host host) {
		this.host = host;
	}

	@Override
	public ProgramNodeFactory getProgramNodeFactory() {
		return this;
	}

	@Override
	public TreeNode getRootTreeNode(ProgramNodeContribution node) {
		Node treeNode = nodes.get(node);
		if (treeNode == null) {
			treeNode = new Node(null);
			nodes.put(node, treeNode);
		}
		return treeNode;
	}

	/** The tree node of a contribution, or null if it has none. */
	Node find(ProgramNodeContribution node) {
		return nodes.get(node);
	}

	@Override
	public CommentNode createCommentNode() {
		return new Comment();
	}

	/** Creates a node of the registered service of that class; it is in the tree once added. */
	@Override
	public ProgramNode createURCapProgramNode(Class<?> serviceClass) {
		return host.createNode(serviceClass);
	}

	/** A place in the tree: a node and its children. */
	static final class Node implements TreeNode {

		/** The node at this place; null for the program root. */
		ProgramNode programNode;
		Node parent;
		private final List<TreeNode> children = new ArrayList<TreeNode>();
		private boolean locked;

		Node(ProgramNode programNode) {
			this.programNode = programNode;
		}

		@Override
		public TreeNode addChild(ProgramNode child) throws TreeStructureException {
			if (locked) {
				throw new TreeStructureException("The child sequence is locked");
			}
			if (programNode instanceof Comment
					|| (programNode instanceof URCapNode && !((URCapNode) programNode).type.childrenAllowed)) {
				throw new TreeStructureException("This node allows no children");
			}
			Node node = (child instanceof URCapNode) ? ((URCapNode) child).treeNode : ((Comment) child).treeNode;
			if (node.parent != null) {
				throw new TreeStructureException("The node is already in the program");
			}
			node.parent = this;
			children.add(node);
			return node;
		}

		@Override
		public List<TreeNode> getChildren() {
			return Collections.unmodifiableList(children);
		}

		@Override
		public ProgramNode getProgramNode() {
			return programNode;
		}

		@Override
		public void setChildSequenceLocked(boolean locked) {
			this.locked = locked;
		}
	}

	/** A node of a plug-in's program node service: its contribution and data model. */
	static final class URCapNode implements ProgramNode {

		final Host.NodeType type;
		final ProgramNodeContribution contribution;
		final DataModel model;
		final Node treeNode;

		URCapNode(Host.NodeType type, ProgramNodeContribution contribution, DataModel model, Node treeNode) {
			this.type = type;
			this.contribution = contribution;
			this.model = model;
			this.treeNode = treeNode;
		}
	}

	/** A comment line of the program. */
	static final class Comment implements CommentNode {

		String comment = "";
		final Node treeNode = new Node(this);

		@Override
		public CommentNode setComment(String comment) {
			this.comment = comment;
			return this;
		}
	}
}
