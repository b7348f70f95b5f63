/*
 * Stand-in of the robot's control software (the host), not the product: it lets the plug-in's code
 * run here. It starts the plug-in through its Activator and does the host's part with what was
 * registered: the daemon process, the installation node, the program nodes and their script, and
 * the toolbar. Started by `java -jar target/griplink-1.0.0.jar` (this class is the main class).
 */
package standin.host;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeView;
import com.ur.urcap.api.contribution.program.ContributionConfiguration;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.ur.urcap.api.contribution.toolbar.swing.SwingToolbarContribution;
import com.ur.urcap.api.contribution.toolbar.swing.SwingToolbarService;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.program.structure.TreeNode;
import com.ur.urcap.api.domain.resource.tooliointerface.ToolIOInterface;
import com.torrelin.griplink.impl.Activator;

import org.osgi.framework.BundleContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The host, built and driven in code (tests) or through {@link HostWindow}:
 * <pre>
 * Host host = new Host();
 * host.load();                                    // Activator.start, daemon, installation, toolbar
 * ProgramNodeContribution grip = host.addNode(GriplinkProgramNodeGripService.class);
 * host.dataModelOf(grip).set("gripAssignedPort", 0); // or through host.viewOf(grip)
 * String script = host.generateScript();
 * host.stop();
 * </pre>
 * Every public method does its Swing work on the event thread and may be called from any thread.
 * <p>
 * Settings (system properties): {@code host.version} (software major version, default 5),
 * {@code host.variables} (global variable names, default "var_1,var_2"), {@code host.griplinkIP}
 * (the GriplinkIP the installation starts with, default 127.0.0.2: loopback only).
 */
public class Host {

	/** What the Activator registered, in order: the name it was registered under and the service. */
	private final List<Object[]> registrations = new ArrayList<Object[]>();
	private final BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
			new Class<?>[] { BundleContext.class }, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					if (method.getName().equals("registerService")) {
						String[] names = (args[0] instanceof Class) ? new String[] { ((Class<?>) args[0]).getName() }
								: (args[0] instanceof String) ? new String[] { (String) args[0] } : (String[]) args[0];
						for (String name : names) {
							registrations.add(new Object[] { name, args[1] });
						}
						return null;
					}
					if (method.getName().equals("equals")) {
						return Boolean.valueOf(proxy == args[0]);
					}
					if (method.getName().equals("hashCode")) {
						return Integer.valueOf(System.identityHashCode(proxy));
					}
					if (method.getName().equals("toString")) {
						return "host stand-in BundleContext";
					}
					throw new UnsupportedOperationException("The host stand-in's BundleContext has no " + method.getName());
				}
			});

	private final HostApi api = new HostApi(this);
	final ProgramTree tree = new ProgramTree(this);
	private final List<NodeType> nodeTypes = new ArrayList<NodeType>();
	private final List<HostDaemon> daemons = new ArrayList<HostDaemon>();
	private Activator activator;

	volatile InstallationNodeContribution installationNode;
	private SwingInstallationNodeView<?> installationView;
	private JPanel installationPanel;
	private boolean installationOpen;

	private SwingToolbarContribution toolbar;
	private JPanel toolbarPanel;
	private boolean toolbarBuilt;
	private boolean toolbarOpen;

	/** The program node whose screen is shown, or null. */
	private ProgramTree.URCapNode shown;

	public static void main(String[] args) throws Exception {
		final Host host = new Host();
		host.load();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new HostWindow(host).setVisible(true);
			}
		});
	}

	/**
	 * Starts the plug-in: runs Activator.start, hands each daemon service the control of its
	 * daemon process, configures the program node services, creates the installation node (view,
	 * contribution, screen) and the toolbar.
	 */
	public void load() throws Exception {
		activator = new Activator();
		activator.start(context);
		for (Object service : services(DaemonService.class)) {
			HostDaemon daemon = new HostDaemon();
			daemons.add(daemon);
			((DaemonService) service).init(daemon);
		}
		onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				createNodeTypes();
				createInstallation();
				List<Object> toolbars = services(SwingToolbarService.class);
				if (!toolbars.isEmpty()) {
					toolbar = ((SwingToolbarService) toolbars.get(0)).createToolbar(api);
					toolbarPanel = new JPanel();
				}
				return null;
			}
		});
	}

	/** Closes what is shown, stops the plug-in (Activator.stop) and its daemon processes. */
	public void stop() {
		onEdt(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				closeShownNode();
				closeInstallation();
				closeToolbar();
				if (activator != null) {
					activator.stop(context);
				}
				for (HostDaemon daemon : daemons) {
					daemon.stop();
				}
				return null;
			}
		});
	}

	/** The services registered under the name of that type, in registration order. */
	public List<Object> services(Class<?> type) {
		List<Object> services = new ArrayList<Object>();
		for (Object[] registration : registrations) {
			if (type.getName().equals(registration[0])) {
				services.add(registration[1]);
			}
		}
		return services;
	}

	/** The control of the first daemon process, or null. */
	public DaemonContribution daemon() {
		return daemons.isEmpty() ? null : daemons.get(0);
	}

	/** The tool flange's I/O as the plug-in set it. */
	public ToolIOInterface toolIO() {
		return api.toolIO;
	}

	// ---------------------------------------------------------------- installation

	public InstallationNodeContribution installation() {
		return installationNode;
	}

	public SwingInstallationNodeView<?> installationView() {
		return installationView;
	}

	/** The installation node's screen, built at load. */
	public JPanel installationPanel() {
		return installationPanel;
	}

	/** Shows the installation screen: openView. */
	public void openInstallation() {
		onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				if (installationNode != null && !installationOpen) {
					installationOpen = true;
					installationNode.openView();
				}
				return null;
			}
		});
	}

	/** Leaves the installation screen: closeView. */
	public void closeInstallation() {
		onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				if (installationOpen) {
					installationOpen = false;
					installationNode.closeView();
				}
				return null;
			}
		});
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void createInstallation() {
		List<Object> services = services(SwingInstallationNodeService.class);
		if (services.isEmpty()) {
			return;
		}
		SwingInstallationNodeService service = (SwingInstallationNodeService) services.get(0);
		MemoryDataModel model = new MemoryDataModel();
		// The saved installation the host starts with: the controller address is a loopback one.
		model.set("GriplinkIP", System.getProperty("host.griplinkIP", "127.0.0.2"));
		installationView = service.createView(api);
		installationNode = service.createInstallationNode(api, installationView, model, api);
		installationPanel = new JPanel();
		((SwingInstallationNodeView) installationView).buildUI(installationPanel, installationNode);
	}

	// ---------------------------------------------------------------- toolbar

	public SwingToolbarContribution toolbar() {
		return toolbar;
	}

	/** The toolbar's screen; it is built when the toolbar is first shown. */
	public JPanel toolbarPanel() {
		return toolbarPanel;
	}

	/** Shows the toolbar: buildUI the first time, then openView. */
	public JPanel openToolbar() {
		return onEdt(new Callable<JPanel>() {
			@Override
			public JPanel call() {
				if (toolbar != null && !toolbarOpen) {
					if (!toolbarBuilt) {
						toolbarBuilt = true;
						toolbar.buildUI(toolbarPanel);
					}
					toolbarOpen = true;
					toolbar.openView();
				}
				return toolbarPanel;
			}
		});
	}

	/** Hides the toolbar: closeView. */
	public void closeToolbar() {
		onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				if (toolbarOpen) {
					toolbarOpen = false;
					toolbar.closeView();
				}
				return null;
			}
		});
	}

	// ---------------------------------------------------------------- program

	/** Titles of the program nodes the user may add, in display order. */
	public List<String> programNodeTitles() {
		List<String> titles = new ArrayList<String>();
		for (NodeType type : nodeTypes) {
			if (type.userInsertable) {
				titles.add(type.title);
			}
		}
		return titles;
	}

	/**
	 * Adds a node of the service of that class at the end of the program and shows its screen.
	 * Only services the user may insert are accepted.
	 */
	public ProgramNodeContribution addNode(final Class<?> serviceClass) {
		return onEdt(new Callable<ProgramNodeContribution>() {
			@Override
			public ProgramNodeContribution call() throws Exception {
				NodeType type = typeOf(serviceClass);
				if (!type.userInsertable) {
					throw new IllegalArgumentException(type.title + " is only created by other nodes");
				}
				ProgramTree.URCapNode node = createNode(serviceClass);
				tree.root.addChild(node);
				show(node);
				return node.contribution;
			}
		});
	}

	/** Adds a node by the title of its service; see {@link #addNode(Class)}. */
	public ProgramNodeContribution addNode(String title) {
		for (NodeType type : nodeTypes) {
			if (type.title.equals(title)) {
				return addNode(type.service.getClass());
			}
		}
		throw new IllegalArgumentException("No program node titled " + title);
	}

	/** Shows the screen of a node (closeView on the node shown before, openView on this one). */
	public JPanel showNode(final ProgramNodeContribution contribution) {
		return onEdt(new Callable<JPanel>() {
			@Override
			public JPanel call() {
				return show(node(contribution));
			}
		});
	}

	/** Leaves the screen of the shown node (closeView). */
	public void hideNode() {
		onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				closeShownNode();
				return null;
			}
		});
	}

	/** The contribution whose screen is shown, or null. */
	public ProgramNodeContribution shownNode() {
		ProgramTree.URCapNode node = shown;
		return (node == null) ? null : node.contribution;
	}

	/**
	 * The robot script of the whole program: the installation node's, then each node's in
	 * program order (children where the nodes write them).
	 */
	public String generateScript() {
		return onEdt(new Callable<String>() {
			@Override
			public String call() {
				HostScriptWriter writer = new HostScriptWriter();
				if (installationNode != null) {
					installationNode.generateScript(writer);
				}
				writer.write(tree.root);
				return writer.toString();
			}
		});
	}

	/** The program: its children are the nodes added by the user. */
	public TreeNode programRoot() {
		return tree.root;
	}

	public TreeNode treeNodeOf(ProgramNodeContribution contribution) {
		return node(contribution).treeNode;
	}

	/** The contribution at that place of the tree; null for a comment or the program root. */
	public ProgramNodeContribution contributionOf(TreeNode treeNode) {
		Object node = treeNode.getProgramNode();
		return (node instanceof ProgramTree.URCapNode) ? ((ProgramTree.URCapNode) node).contribution : null;
	}

	public DataModel dataModelOf(ProgramNodeContribution contribution) {
		return node(contribution).model;
	}

	/** The view of the node's service (one per service). */
	public SwingProgramNodeView<?> viewOf(ProgramNodeContribution contribution) {
		return node(contribution).type.view;
	}

	/** A name for a place of the tree: the node's title, "# comment", or "Program". */
	public String labelOf(TreeNode treeNode) {
		Object node = treeNode.getProgramNode();
		if (node instanceof ProgramTree.URCapNode) {
			return ((ProgramTree.URCapNode) node).contribution.getTitle();
		}
		if (node instanceof ProgramTree.Comment) {
			return "# " + ((ProgramTree.Comment) node).comment;
		}
		return "Program";
	}

	/**
	 * Creates a node of the registered service of that class: its view (once per service) and its
	 * contribution with a fresh data model. It is not in the program until it is added.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	ProgramTree.URCapNode createNode(Class<?> serviceClass) {
		NodeType type = typeOf(serviceClass);
		if (type.view == null) {
			type.view = type.service.createView(api);
		}
		MemoryDataModel model = new MemoryDataModel();
		ProgramNodeContribution contribution = (ProgramNodeContribution) ((SwingProgramNodeService) type.service)
				.createNode(api, (SwingProgramNodeView) type.view, model, api);
		// The contribution may have taken its tree node already (getRootTreeNode in its constructor).
		ProgramTree.Node treeNode = (ProgramTree.Node) tree.getRootTreeNode(contribution);
		ProgramTree.URCapNode node = new ProgramTree.URCapNode(type, contribution, model, treeNode);
		treeNode.programNode = node;
		return node;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private JPanel show(ProgramTree.URCapNode node) {
		if (shown == node) {
			return node.type.panel;
		}
		closeShownNode();
		shown = node;
		node.type.current = node.contribution;
		if (node.type.panel == null) {
			node.type.panel = new JPanel();
			((SwingProgramNodeView) node.type.view).buildUI(node.type.panel, node.type);
		}
		node.contribution.openView();
		return node.type.panel;
	}

	private void closeShownNode() {
		ProgramTree.URCapNode node = shown;
		shown = null;
		if (node != null) {
			node.contribution.closeView();
		}
	}

	private ProgramTree.URCapNode node(ProgramNodeContribution contribution) {
		ProgramTree.Node treeNode = tree.find(contribution);
		if (treeNode == null || !(treeNode.programNode instanceof ProgramTree.URCapNode)) {
			throw new IllegalArgumentException("Not a node of this host: " + contribution);
		}
		return (ProgramTree.URCapNode) treeNode.programNode;
	}

	private NodeType typeOf(Class<?> serviceClass) {
		for (NodeType type : nodeTypes) {
			if (type.service.getClass() == serviceClass) {
				return type;
			}
		}
		throw new IllegalArgumentException("No program node service registered: " + serviceClass.getName());
	}

	private void createNodeTypes() {
		for (Object service : services(SwingProgramNodeService.class)) {
			nodeTypes.add(new NodeType((SwingProgramNodeService<?, ?>) service));
		}
		Collections.sort(nodeTypes, new Comparator<NodeType>() {
			@Override
			public int compare(NodeType a, NodeType b) {
				return Double.compare(a.displayOrderId, b.displayOrderId);
			}
		});
	}

	/**
	 * A registered program node service: its configuration, its one view and screen, and the
	 * contribution its view is showing (what the view's ContributionProvider returns).
	 */
	static final class NodeType implements ContributionConfiguration, ContributionProvider<ProgramNodeContribution> {

		final SwingProgramNodeService<?, ?> service;
		final String title;
		boolean childrenAllowed;
		boolean userInsertable = true;
		/** Unset ones go last. */
		double displayOrderId = Double.MAX_VALUE;
		SwingProgramNodeView<?> view;
		JPanel panel;
		ProgramNodeContribution current;

		NodeType(SwingProgramNodeService<?, ?> service) {
			this.service = service;
			service.configureContribution(this);
			this.title = service.getTitle(Locale.getDefault());
		}

		@Override
		public void setChildrenAllowed(boolean childrenAllowed) {
			this.childrenAllowed = childrenAllowed;
		}

		@Override
		public void setDisplayOrderId(double displayOrderId) {
			this.displayOrderId = displayOrderId;
		}

		@Override
		public void setUserInsertable(boolean userInsertable) {
			this.userInsertable = userInsertable;
		}

		@Override
		public ProgramNodeContribution get() {
			return current;
		}
	}

	/** Runs the task on the event thread (right away when already there) and returns its result. */
	@SuppressWarnings("unchecked")
	private static <T> T onEdt(final Callable<T> task) {
		final Object[] outcome = new Object[2];
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					outcome[0] = task.call();
				} catch (Throwable t) {
					outcome[1] = t;
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			run.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(run);
			} catch (Exception exc) {
				throw new IllegalStateException(exc);
			}
		}
		if (outcome[1] instanceof RuntimeException) {
			throw (RuntimeException) outcome[1];
		}
		if (outcome[1] instanceof Error) {
			throw (Error) outcome[1];
		}
		if (outcome[1] != null) {
			throw new IllegalStateException((Throwable) outcome[1]);
		}
		return (T) outcome[0];
	}
}
