/*
 * Keeps the multi-release node's settings under the "multirelease" key of the inherited data-model
 * accessors and turns them into URScript. openView copies the stored port selection, preset and
 * wait-for-state flag into the view's widgets, then lets the base class run its own open logic.
 * isDefined accepts the node only when at least one port is selected and a preset is assigned.
 * generateScript emits one GL_MRELEASE call built from the same settings.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdMultiExtendedContribution;

import java.util.Arrays;
import java.util.Locale;

//--- Multirelease Program Source for URCAP ----------------------------------------------------------------------------

/**
 * A class that is responsible for creating script code and validating the program nodes parameter.
 */
public class GriplinkProgramNodeMultireleaseContribution extends GriplinkProgramNodeCmdMultiExtendedContribution implements ProgramNodeContribution {
	//--- Instance variables ---------------------------------------------------------

	private final GriplinkProgramNodeMultireleaseView view;
	//--- Class constants ---------------------------------------------------------

	private final static String DATA_MODEL_IDENTIFIER = "multirelease";

	//--- Constructor --------------------------------------

	/**
	 * Creates a node with the specified API provider, view and data model.
	 *
	 * @param apiProvider the API provider.
	 * @param view        the view.
	 * @param model       the data model.
	 */
	public GriplinkProgramNodeMultireleaseContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeMultireleaseView view, DataModel model) {
		super(apiProvider, view, model);
		this.view          = view;
	}

	//--- Class / Interface Methods ------------------------------------------------------

	@Override
	public void openView() {
		// load the stored settings into the view
		for (int port = 0; port < view.alChbPorts.size(); port++) {
			// Loops over the view's checkbox list rather than a fixed 32, so it touches exactly
			// the port boxes the view has built.
			view.alChbPorts.get(port).setSelected(getPortSelected(DATA_MODEL_IDENTIFIER, port));
		}

		// A stored preset of -1 passed to setSelectedIndex leaves the combo box with no selection.
		view.cobAssignedPreset.setSelectedIndex(getAssignedPreset(DATA_MODEL_IDENTIFIER));
		view.chbMWaitforState.setSelected(getWstrEnabled(DATA_MODEL_IDENTIFIER));

		super.openView();
	}

	@Override
	public void closeView() {
		super.closeView();
	}

	public String getTitle() {
		// Localized title from the resource bundle, unlike the fixed English title that the
		// service returns.
		String strTitle = localResources.getString("NODE.MRELEASE.TITLE");

		return strTitle;
	}

	@Override
	public boolean isDefined() {
		boolean                     noPortSelected;

		noPortSelected = true;

		// Stops at the first selected port among 0 to 31. With no port selected, or with a
		// negative preset, the node counts as undefined.
		for (int port = 0; port < 32; port++) {
			if (getPortSelected(DATA_MODEL_IDENTIFIER, port)) {
				noPortSelected = false;
				break;
			}
		}

		int                         assignedPreset = getAssignedPreset(DATA_MODEL_IDENTIFIER);

		return ((!noPortSelected) && (assignedPreset > -1));
	}

	@Override
	public void generateScript(ScriptWriter writer) {
		String                      selectedPortsStr, socketName, wstrString;
		int[]                       selectedPorts;
		int                         assignedPreset;

		selectedPorts  = new int[32];
		Arrays.fill(selectedPorts, 0);

		for (int port = 0; port < 32; port++) {
			// One 0/1 flag per port; createPortsStr turns this array into the list placed inside
			// the brackets of the script call.
			selectedPorts[port] = (getPortSelected(DATA_MODEL_IDENTIFIER, port) ? 1 : 0);
		}

		selectedPortsStr = this.createPortsStr(selectedPorts);
		assignedPreset   = getAssignedPreset(DATA_MODEL_IDENTIFIER);
		socketName       = getSocketName(DATA_MODEL_IDENTIFIER);
		// True and False are the URScript boolean literals.
		wstrString       = (getWstrEnabled(DATA_MODEL_IDENTIFIER) ? "True" : "False"); 

		// Locale.US keeps the %d output in ASCII digits whatever the default locale is. The socket
		// name is emitted as a quoted string. For example, preset 2 with waiting on gives
		// GL_MRELEASE with the ports list, 2, True and the quoted socket name.
		writer.appendLine(String.format(Locale.US, "GL_MRELEASE([%s],%d,%s,\"%s\")", selectedPortsStr, assignedPreset, wstrString, socketName));
	}
}
