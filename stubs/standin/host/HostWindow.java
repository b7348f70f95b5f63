/*
 * Stand-in of the robot's control software (the host), not the product: it lets the plug-in's code
 * run here. This file: the host's window, showing the plug-in's screens through a Host.
 */
package standin.host;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.program.structure.TreeNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Tabs Installation, Program and Toolbar; a screen is opened when its tab is chosen and closed
 * when the tab is left. The Program tab lists the nodes that can be added, holds the program tree
 * (choosing a node shows its screen; a node whose contribution is not defined is marked) and writes
 * the program's script to a text area and standard output, or, while a node is not defined, names
 * those nodes instead.
 */
public class HostWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final int TAB_INSTALLATION = 0;
	private static final int TAB_PROGRAM = 1;
	private static final int TAB_TOOLBAR = 2;
	private static final String NOT_DEFINED = " (not defined)";

	private final Host host;
	private final JTabbedPane tabs = new JTabbedPane();
	private final JList<String> nodeTitles;
	private final DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode());
	private final JTree programTree = new JTree(treeModel);
	private final JPanel nodeScreen = new JPanel(new BorderLayout());
	private final JTextArea scriptArea = new JTextArea();
	private int openTab = -1;
	/** Set while the tree is rebuilt, so the selection changes of the rebuild show nothing. */
	private boolean rebuilding;

	public HostWindow(final Host host) {
		super("Host stand-in");
		this.host = host;
		nodeTitles = new JList<String>(host.programNodeTitles().toArray(new String[0]));
		nodeTitles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		tabs.addTab("Installation", host.installationPanel() != null ? host.installationPanel() : new JPanel());
		tabs.addTab("Program", programTab());
		tabs.addTab("Toolbar", host.toolbarPanel() != null ? host.toolbarPanel() : new JPanel());
		tabs.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				tabChanged();
			}
		});
		getContentPane().add(tabs, BorderLayout.CENTER);

		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				host.stop();
				dispose();
				System.exit(0);
			}
		});
		setSize(1280, 860);
		rebuildTree(null);
		tabChanged();
	}

	private JPanel programTab() {
		JButton add = new JButton("Add");
		add.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addSelectedNode();
			}
		});
		JButton script = new JButton("Script");
		script.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				writeScript();
			}
		});
		programTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (!rebuilding) {
					showSelectedNode();
					markUndefinedNodes();
				}
			}
		});

		JPanel addPanel = new JPanel(new BorderLayout());
		addPanel.add(new JScrollPane(nodeTitles), BorderLayout.CENTER);
		addPanel.add(add, BorderLayout.SOUTH);
		JPanel treePanel = new JPanel(new BorderLayout());
		treePanel.add(new JScrollPane(programTree), BorderLayout.CENTER);
		treePanel.add(script, BorderLayout.SOUTH);
		JPanel left = new JPanel(new GridLayout(2, 1));
		left.add(addPanel);
		left.add(treePanel);
		left.setPreferredSize(new Dimension(260, 0));

		scriptArea.setEditable(false);
		scriptArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, nodeScreen, new JScrollPane(scriptArea));
		right.setResizeWeight(0.75);

		JPanel tab = new JPanel(new BorderLayout());
		tab.add(left, BorderLayout.WEST);
		tab.add(right, BorderLayout.CENTER);
		return tab;
	}

	private void tabChanged() {
		if (openTab == TAB_INSTALLATION) {
			host.closeInstallation();
		} else if (openTab == TAB_PROGRAM) {
			host.hideNode();
		} else if (openTab == TAB_TOOLBAR) {
			host.closeToolbar();
		}
		openTab = tabs.getSelectedIndex();
		if (openTab == TAB_INSTALLATION) {
			host.openInstallation();
		} else if (openTab == TAB_PROGRAM) {
			showSelectedNode();
		} else if (openTab == TAB_TOOLBAR) {
			host.openToolbar();
			tabs.getComponentAt(TAB_TOOLBAR).revalidate();
		}
	}

	private void addSelectedNode() {
		String title = nodeTitles.getSelectedValue();
		if (title == null) {
			return;
		}
		try {
			ProgramNodeContribution contribution = host.addNode(title);
			rebuildTree(host.treeNodeOf(contribution));
		} catch (RuntimeException exc) {
			report("Adding " + title + " failed", exc);
		}
	}

	private void showSelectedNode() {
		DefaultMutableTreeNode selected = (DefaultMutableTreeNode) programTree.getLastSelectedPathComponent();
		TreeNode treeNode = (selected == null) ? null : ((Item) selected.getUserObject()).treeNode;
		ProgramNodeContribution contribution = (treeNode == null) ? null : host.contributionOf(treeNode);
		nodeScreen.removeAll();
		try {
			if (contribution != null) {
				nodeScreen.add(host.showNode(contribution), BorderLayout.CENTER);
			} else {
				host.hideNode();
				if (treeNode != null && treeNode != host.programRoot()) {
					nodeScreen.add(new JLabel(host.labelOf(treeNode)), BorderLayout.NORTH);
				}
			}
		} catch (RuntimeException exc) {
			report("Showing the node failed", exc);
		}
		nodeScreen.revalidate();
		nodeScreen.repaint();
	}

	private void writeScript() {
		try {
			List<String> undefined = markUndefinedNodes();
			StringBuilder names = new StringBuilder("No script: these nodes are not defined:\n");
			for (String label : undefined) {
				names.append("  ").append(label).append('\n');
			}
			String script = undefined.isEmpty() ? host.generateScript() : names.toString();
			scriptArea.setText(script);
			scriptArea.setCaretPosition(0);
			System.out.print(script);
			System.out.flush();
		} catch (RuntimeException exc) {
			report("Writing the script failed", exc);
		}
	}

	/** Rebuilds the tree from the host's program and selects (and so shows) the given place. */
	private void rebuildTree(TreeNode select) {
		rebuilding = true;
		DefaultMutableTreeNode selectedItem;
		try {
			DefaultMutableTreeNode root = item(host.programRoot());
			treeModel.setRoot(root);
			for (int row = 0; row < programTree.getRowCount(); row++) {
				programTree.expandRow(row);
			}
			selectedItem = find(root, select);
		} finally {
			rebuilding = false;
		}
		if (selectedItem != null) {
			programTree.setSelectionPath(new TreePath(selectedItem.getPath()));
		}
	}

	private DefaultMutableTreeNode item(TreeNode treeNode) {
		DefaultMutableTreeNode item = new DefaultMutableTreeNode(new Item(treeNode, host.labelOf(treeNode)));
		for (TreeNode child : treeNode.getChildren()) {
			item.add(item(child));
		}
		return item;
	}

	/** Asks every node of the tree again whether it is defined; gives the labels of those that are not. */
	private List<String> markUndefinedNodes() {
		List<String> undefined = new ArrayList<String>();
		Enumeration<?> items = ((DefaultMutableTreeNode) treeModel.getRoot()).preorderEnumeration();
		while (items.hasMoreElements()) {
			DefaultMutableTreeNode item = (DefaultMutableTreeNode) items.nextElement();
			Item place = (Item) item.getUserObject();
			ProgramNodeContribution contribution = host.contributionOf(place.treeNode);
			place.defined = contribution == null || contribution.isDefined();
			if (!place.defined) {
				undefined.add(place.label);
			}
			treeModel.nodeChanged(item);
		}
		return undefined;
	}

	private static DefaultMutableTreeNode find(DefaultMutableTreeNode item, TreeNode treeNode) {
		if (((Item) item.getUserObject()).treeNode == treeNode) {
			return item;
		}
		for (int i = 0; i < item.getChildCount(); i++) {
			DefaultMutableTreeNode found = find((DefaultMutableTreeNode) item.getChildAt(i), treeNode);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void report(String what, RuntimeException exc) {
		exc.printStackTrace();
		StringWriter trace = new StringWriter();
		exc.printStackTrace(new PrintWriter(trace));
		scriptArea.setText(what + ":\n" + trace);
	}

	/** A place of the program tree with its label. */
	private static final class Item {

		final TreeNode treeNode;
		final String label;
		/** False marks the node as the host marks a node whose contribution is not defined. */
		boolean defined = true;

		Item(TreeNode treeNode, String label) {
			this.treeNode = treeNode;
			this.label = label;
		}

		@Override
		public String toString() {
			return defined ? label : label + NOT_DEFINED;
		}
	}
}
