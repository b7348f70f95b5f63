/*
 * Backs a single-port program node that either enables or disables one device. The view's action
 * combobox index is stored as "actionType" in the data model, and openView copies it and the
 * wait-for-state flag back into the view. generateScript then writes one GL_ENABLE or GL_DISABLE
 * line for the assigned port.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution;

import java.util.Locale;

public class GriplinkProgramNodeEnableContribution
	extends GriplinkProgramNodeCmdExtendedContribution 
	implements ProgramNodeContribution {

	private final GriplinkProgramNodeEnableView view;

	/** Data model identifier (each node needs a unique identifier)*/
	private static final String DATA_MODEL_IDENTIFIER = "enable";


	public GriplinkProgramNodeEnableContribution(ProgramAPIProvider apiProvider,
			GriplinkProgramNodeEnableView view, DataModel model) {
		super(apiProvider,view,model);

		this.view = view;

		// Hands this contribution to the view so the view holds a reference to it.
		this.view.setContribution(this);

	}

	@Override
	public void openView() {
		// restore action selection view combobox
		if (view.cobActionSelection != null){
			// The combobox index is stored directly as the action type, so the item order must
			// stay 0 = enable, 1 = disable.
			view.cobActionSelection.setSelectedIndex(getActionType());
		}

		if (view.chbMWaitforState != null) {
			view.chbMWaitforState.setSelected(getWstrEnabled(DATA_MODEL_IDENTIFIER));
		}

		super.openView();
	}

	@Override
	public void closeView() {
		super.closeView();
	}

	@Override
	public String getTitle() {
		// Any action type other than 1, including the default 0, gives the enable title.
		if ( getActionType() == 1 ) {
			return "GRIPLINK DISABLE";
		}
		return "GRIPLINK ENABLE";
	}

	@Override
	public boolean isDefined() {
		int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);

		return ( assignedPort > -1 );
	}

	/**
	 * Stores the action type from the combobox.
	 * 
	 * 0 = enable
	 * 1 = disable
	 * @param actionType
	 */
	public void setActionType(final int actionType) {
		// Recording the write through the undo/redo manager makes the change undoable as one step.
		programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
			@Override public void executeChanges() {
				dataModel.set("actionType",actionType);
			}
		});
	}
	/**
	 * Reads and returns the currently selected action type from the data model.
	 * 
	 * 0 = enable
	 * 1 = disable
	 * @return the action type
	 */
	public int getActionType() {
		// Yields 0 (enable) when no action type has been stored yet.
		return dataModel.get("actionType", 0);
	}

	@Override
	public void generateScript(ScriptWriter writer) {
		String socketName = getSocketName(DATA_MODEL_IDENTIFIER);

		String wstrString = getWstrEnabled(DATA_MODEL_IDENTIFIER) ? "True" : "False";

		int port = getAssignedPort(DATA_MODEL_IDENTIFIER);

		// A port of -1 or lower writes nothing. For example, port 3 with wait-for-state on and
		// action type 1 gives GL_DISABLE(3,True,"<socket>").
		if ( port > -1 ){
			if (getActionType() == 1) {
				writer.appendLine(String.format(Locale.US,"GL_DISABLE(%d,%s,\"%s\")"
					,port
					,wstrString
					,socketName
					));
			} else {
				writer.appendLine(String.format(Locale.US,"GL_ENABLE(%d,%s,\"%s\")"
					,port
					,wstrString
					,socketName
					));
			}
		}

	}

	@Override protected String getPrefix() { return "enable"; }

}
