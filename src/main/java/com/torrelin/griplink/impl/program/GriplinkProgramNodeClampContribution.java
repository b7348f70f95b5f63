package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution;

import java.util.Locale;

public class GriplinkProgramNodeClampContribution
				extends GriplinkProgramNodeCmdExtendedContribution
				implements ProgramNodeContribution {
	
	private final GriplinkProgramNodeClampView view;	
	private static final String DATA_MODEL_IDENTIFIER = "clamp";

	
	/**
	 * Implement logic of program node.
	 * 
	 * @param apiProvider API for generating forms and setting data model.
	 * @param view    View implementation for the state  URCaps program node
	 * @param dataModel  Data Model	for persistent storage
	 */
	public GriplinkProgramNodeClampContribution(ProgramAPIProvider apiProvider,
						GriplinkProgramNodeClampView view, DataModel dataModel) {
		super(apiProvider, view, dataModel);
		this.view = view;
		this.view.setContribution(this);
	}
	
	/**
	 * Every time the user opens the URCaps node in the program tree in the Polyscope GUI.
	 */
	@Override
	public void openView() {
		// update view: select entry of clamp state combo box
		view.cobClampState.setSelectedIndex(getClampState());
		
		// call super function to do final updates of view
		super.openView();
	}
	
	/**
	 * Every time the user closes the URCaps node in the program tree in the Polyscope GUI.
	 */
	@Override
	public void closeView() {
		super.closeView();
	}
	
	/**
	 * Always shown in the program tree as name of the URCaps program node.
	 *
	 * @return Title of the URCaps program node.
	 */
	@Override
	public String getTitle() {
		String strTitle = localResources.getString("NODE.CLAMP.TITLE");
		return strTitle;
	}
	

	
	/**
	 * Return Boolean if the URCaps program node has been defined, including a successful check
	 * if a port is assigned, which is the minimum condition any GRIPLINK operation has.
	 */
	public boolean isDefined() {
		// A new node has neither key, so both read -1. The node stays undefined until a port and a
		// clamp state have been selected.
		int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
		int clampState = getClampState();
		return assignedPort > -1 && clampState > -1;
	}
	
	/**
	 * Generates script-code in the URcaps program node to call the external program on the
	 * controller with the specified parameters.
	 *
	 * Here, we write a call of the GL_CLAMP script function.
	 */
	@Override
	public void generateScript(ScriptWriter writer) {
		// 1. obtain values, socket
		String socketName = getSocketName(DATA_MODEL_IDENTIFIER);
		int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
		int clampState = getClampState();
		// Locale.US keeps the number in ASCII digits whatever the controller language. Example:
		// port 2, state 0 (Enable) and socket "gl" give GL_CLAMP(2,True,"gl").
		String clampStateStr = (clampState == 0) ? "True" : "False";

		// 2. assemble command string for calling the function 
		writer.appendLine(String.format(Locale.US,"GL_CLAMP(%d,%s,\"%s\")",
				assignedPort, clampStateStr, socketName));
	}
	
	/**
	 * Get clamp state.
	 * 
	 * @return The selected clamp state index, or -1 if not set
	 */
	public int getClampState() {
		// The key is prefix plus suffix, so "clamp" gives "clampClampState". setClampState must
		// build exactly the same key.
		String key = String.format("%sClampState", DATA_MODEL_IDENTIFIER);
		// Returns -1 when the key was never written, otherwise the combo box index stored by
		// setClampState.
		return Integer.valueOf(dataModel.get(key, -1));
	}
	
	/**
	 * Set clamp state.
	 * 
	 * @param state clamp state
	 */
	public void setClampState(int state) {
		// write into DataModel, in an undoable API and using the string identifier as key for unordered elements				
		final String key = String.format("%sClampState", DATA_MODEL_IDENTIFIER);
		// Wrapped in recordChanges so the write becomes a single undo step in PolyScope.
		programAPI.getUndoRedoManager().recordChanges( new UndoableChanges() {
			@Override
			public void executeChanges() {
				dataModel.set(key, state);
			}
		});
	}
	
	/**
	 * @return The identifying prefix to be used in XXView classes.
	 */
	@Override
	protected String getPrefix() {
		// Must equal the view's DATA_MODEL_IDENTIFIER, or view and contribution would read and
		// write different keys.
		return DATA_MODEL_IDENTIFIER;
	}
	
}
