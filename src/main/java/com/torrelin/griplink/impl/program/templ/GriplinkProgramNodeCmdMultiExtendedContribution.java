/*
 * Abstract multi-port contribution that adds one more persisted value, the assigned preset number,
 * to the port and WSTR values it inherits. The value is stored in the node's data model under
 * "<prefix>AssignedPreset".
 */
package com.torrelin.griplink.impl.program.templ;

import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;

public abstract class GriplinkProgramNodeCmdMultiExtendedContribution extends GriplinkProgramNodeCmdMultiContribution {

    private final GriplinkProgramNodeCmdMultiExtendedView view;

    /**
     * GriplinkProgramNodeCmdMultiExtendedContribution
     * @param apiProvider
     * @param view
     * @param model
     */
    public GriplinkProgramNodeCmdMultiExtendedContribution(ProgramAPIProvider apiProvider, 
                                                           GriplinkProgramNodeCmdMultiExtendedView view, 
                                                           DataModel model) {
        super(apiProvider, view, model);
        this.view = view;
    }

    /**
     * openView
     */
    @Override
    public void openView() {
        super.openView();
    }

    /**
     * closeView
     */
    @Override
    public void closeView() {
        super.closeView();
    }

    /**
     * getAssignedPreset
     *
     * @param prefix
     * @return
     */
    public int getAssignedPreset(String prefix) {
    final String key = String.format("%sAssignedPreset", prefix);
    // Returns -1 when no preset has been stored under this prefix.
    return Integer.valueOf(dataModel.get(key, -1));
    }

    /**
     * setAssignedPreset
     *
     * @param prefix
     * @param preset
     */
    public void setAssignedPreset(String prefix, int preset) {
    final String key = String.format("%sAssignedPreset", prefix);
        // The write goes through the undo/redo manager, so a preset change is one undoable step,
        // like the inherited port and WSTR setters.
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
        @Override
        public void executeChanges() {
            dataModel.set(key, preset);
        }
        });
    }

}
