/*
 * Stand-in of the robot's control software (the host), not the product: it lets the plug-in's code
 * run here. This file: the API objects the host hands the plug-in's services, views and nodes.
 */
package standin.host;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.contribution.toolbar.ToolbarAPIProvider;
import com.ur.urcap.api.contribution.toolbar.ToolbarContext;
import com.ur.urcap.api.domain.ApplicationAPI;
import com.ur.urcap.api.domain.InstallationAPI;
import com.ur.urcap.api.domain.ProgramAPI;
import com.ur.urcap.api.domain.SoftwareVersion;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.UserInterfaceAPI;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.resource.ControllableResourceModel;
import com.ur.urcap.api.domain.undoredo.UndoRedoManager;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;
import com.ur.urcap.api.domain.userinteraction.UserInteraction;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.variable.Variable;
import com.ur.urcap.api.domain.variable.VariableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One object for all the host's API providers and APIs, since each has only a few members:
 * <ul>
 * <li>software version: 5, or the system property {@code host.version} (e.g. 3);</li>
 * <li>global variables: the names in the system property {@code host.variables} (comma separated,
 * default "var_1,var_2");</li>
 * <li>undo/redo: recorded changes simply run;</li>
 * <li>installation node: the one installation contribution, if it is of the asked class.</li>
 * </ul>
 */
final class HostApi implements ViewAPIProvider, InstallationAPIProvider, ProgramAPIProvider, ToolbarContext,
		ToolbarAPIProvider, ApplicationAPI, ProgramAPI, InstallationAPI, SystemAPI, SoftwareVersion, UserInterfaceAPI,
		UserInteraction, UndoRedoManager, VariableModel, CreationContext {

	private final Host host;
	final ToolIO toolIO = new ToolIO();
	private final KeyboardInputFactory keyboards = new Keyboards();
	private final int majorVersion = Integer.getInteger("host.version", 5).intValue();
	private final List<Variable> variables = new ArrayList<Variable>();

	HostApi(Host host) {
		this.host = host;
		for (String name : System.getProperty("host.variables", "var_1,var_2").split(",")) {
			if (!name.trim().isEmpty()) {
				variables.add(new GlobalVariable(name.trim()));
			}
		}
	}

	@Override
	public SystemAPI getSystemAPI() {
		return this;
	}

	@Override
	public SoftwareVersion getSoftwareVersion() {
		return this;
	}

	@Override
	public int getMajorVersion() {
		return majorVersion;
	}

	@Override
	public InstallationAPI getInstallationAPI() {
		return this;
	}

	@Override
	public ControllableResourceModel getControllableResourceModel() {
		return toolIO;
	}

	@Override
	public UserInterfaceAPI getUserInterfaceAPI() {
		return this;
	}

	@Override
	public UserInteraction getUserInteraction() {
		return this;
	}

	@Override
	public KeyboardInputFactory getKeyboardInputFactory() {
		return keyboards;
	}

	@Override
	public ProgramAPI getProgramAPI() {
		return this;
	}

	@Override
	public ToolbarAPIProvider getAPIProvider() {
		return this;
	}

	@Override
	public ApplicationAPI getApplicationAPI() {
		return this;
	}

	@Override
	public <T extends InstallationNodeContribution> T getInstallationNode(Class<T> type) {
		InstallationNodeContribution installation = host.installationNode;
		return type.isInstance(installation) ? type.cast(installation) : null;
	}

	@Override
	public ProgramModel getProgramModel() {
		return host.tree;
	}

	@Override
	public UndoRedoManager getUndoRedoManager() {
		return this;
	}

	@Override
	public void recordChanges(UndoableChanges changes) {
		changes.executeChanges();
	}

	@Override
	public VariableModel getVariableModel() {
		return this;
	}

	@Override
	public Collection<Variable> getAll() {
		return Collections.unmodifiableList(variables);
	}

	private static final class GlobalVariable implements Variable {

		private final String name;

		GlobalVariable(String name) {
			this.name = name;
		}

		@Override
		public String getDisplayName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
