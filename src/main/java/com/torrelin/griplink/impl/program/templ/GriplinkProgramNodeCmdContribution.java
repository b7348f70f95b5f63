package com.torrelin.griplink.impl.program.templ;

import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;

public abstract class GriplinkProgramNodeCmdContribution extends GriplinkProgramNodeContribution {
    private final GriplinkProgramNodeCmdView view;

    public GriplinkProgramNodeCmdContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeCmdView view, DataModel model) {
        super(apiProvider, view, model);
        this.view = view;
    }

    @Override
    public void openView() {
		 super.openView();
    }

    @Override
    public void closeView() {
       super.closeView();
    }
	
	    // === DataModel Access Methods ===

    /**
     * Gets the assigned port ID from the DataModel with parameterized prefix.
     * @param prefix Command name prefix
     * @return The assigned port ID or -1 if no port assigned
     */
    public int getAssignedPort(String prefix) {
        // Key is prefix + "AssignedPort", e.g. prefix "Grip" gives "GripAssignedPort". -1 is
        // returned when the key was never set.
        final String key = String.format("%sAssignedPort", prefix);
        return Integer.valueOf(dataModel.get(key, -1));
    }

    /**
     * Sets the assigned port ID in the DataModel with undo/redo support.
     * @param prefix Command name prefix
     * @param port The port ID to assign or -1 for no port
     */
    public void setAssignedPort(String prefix, final int port) {
        final String key = String.format("%sAssignedPort", prefix);
        // Wrapped in recordChanges so the write is recorded as one undo/redo step.
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                dataModel.set(key, port);
            }
        });
    }
}
