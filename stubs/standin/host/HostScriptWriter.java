/*
 * Stand-in of the robot's control software (the host), not the product: it lets the plug-in's code
 * run here. This file: the host's script writer, which collects the robot script lines.
 */
package standin.host;

import com.ur.urcap.api.domain.program.structure.TreeNode;
import com.ur.urcap.api.domain.script.ScriptWriter;

import java.util.ArrayList;

/**
 * Writes robot script lines, indented by two spaces per open block. A block opens after a line
 * that ends with ':' (def, if, elif, else, while) and closes with "end"; this holds for lines given
 * to appendLine as well. writeChildren writes the children of the node being written.
 */
public class HostScriptWriter implements ScriptWriter {

	private final StringBuilder script = new StringBuilder();
	private int indent;
	/** The tree node whose script is being written; its children are what writeChildren writes. */
	private ProgramTree.Node current;

	@Override
	public void appendLine(String line) {
		String text = line.trim();
		if (text.equals("end") || text.equals("else:") || text.startsWith("elif ")) {
			indent = Math.max(0, indent - 1);
		}
		for (int i = 0; i < indent; i++) {
			script.append("  ");
		}
		script.append(text).append('\n');
		if (text.endsWith(":") && !text.startsWith("#")) {
			indent++;
		}
	}

	@Override
	public void assign(String variable, String expression) {
		appendLine(variable + " = " + expression);
	}

	@Override
	public void end() {
		appendLine("end");
	}

	@Override
	public void ifCondition(String expression) {
		appendLine("if " + expression + ":");
	}

	@Override
	public void elseIfCondition(String expression) {
		appendLine("elif " + expression + ":");
	}

	@Override
	public void elseCondition() {
		appendLine("else:");
	}

	@Override
	public void whileCondition(String expression) {
		appendLine("while " + expression + ":");
	}

	@Override
	public void sleep(double seconds) {
		appendLine("sleep(" + seconds + ")");
	}

	@Override
	public void writeChildren() {
		if (current == null) {
			return;
		}
		// A copy, so nodes created while writing never change what is written.
		for (TreeNode child : new ArrayList<TreeNode>(current.getChildren())) {
			write((ProgramTree.Node) child);
		}
	}

	/**
	 * Writes one node of the program tree: a plug-in node by its contribution, a comment as
	 * "# text", and the program root as its children.
	 */
	void write(ProgramTree.Node node) {
		if (node.programNode instanceof ProgramTree.Comment) {
			String comment = ((ProgramTree.Comment) node.programNode).comment;
			if (comment != null && !comment.isEmpty()) {
				appendLine("# " + comment);
			}
			return;
		}
		ProgramTree.Node outer = current;
		current = node;
		try {
			if (node.programNode instanceof ProgramTree.URCapNode) {
				((ProgramTree.URCapNode) node.programNode).contribution.generateScript(this);
			} else {
				writeChildren();
			}
		} finally {
			current = outer;
		}
	}

	/** The script written so far. */
	@Override
	public String toString() {
		return script.toString();
	}
}
