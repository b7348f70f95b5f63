/*
 * Abstract program-node contribution that keeps per-port selection flags and a WSTR flag in the
 * node's data model, under keys built from a prefix the caller gives. It also turns an array of
 * per-port values into a comma-separated parameter string. Each setter writes through the
 * undo/redo manager. Getters fall back to false for a port and to true for WSTR when the key is
 * unset.
 */
package com.torrelin.griplink.impl.program.templ;

import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;

public abstract class GriplinkProgramNodeCmdMultiContribution extends GriplinkProgramNodeContribution {

    private final GriplinkProgramNodeCmdMultiView view;

    /**
     * GriplinkProgramNodeCmdMultiContribution
     * @param apiProvider
     * @param view
     * @param model
     */
    public GriplinkProgramNodeCmdMultiContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeCmdMultiView view, DataModel model) {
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
     * getPortSelected
     *
     * @param prefix
     * @param port
     * @return
     */
    public boolean getPortSelected(String prefix, int port) {
        // The key joins the prefix, a fixed name and the port number. For example, prefix "grip"
        // and port 2 give "gripPortSelected2". An unset key reads as false.
        final String key = String.format("%sPortSelected%d", prefix, port);
        return Boolean.valueOf(dataModel.get(key, false));
    }


    /**
     * setPortSelected
     *
     * @param prefix
     * @param port
     * @param selected
     */
    public void setPortSelected(String prefix, int port, boolean selected) {
        final String key = String.format("%sPortSelected%d", prefix, port);
        // Writing inside recordChanges makes the update one undoable step in the program's
        // undo/redo history.
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                dataModel.set(key, selected);
            }
        });
    }

    /**
     * getWstrEnabled
     *
     * @param prefix
     * @return
     */
    public boolean getWstrEnabled(String prefix) {
        final String key = String.format("%sWstrEnabled", prefix);
        // An unset WSTR key reads as true, so WSTR counts as enabled until it is stored as false.
        return Boolean.valueOf(dataModel.get(key, true));
    }

    /**
     * setWstrEnabled
     *
     * @param prefix
     * @param state
     */
    public void setWstrEnabled(String prefix, boolean state) {
        final String key = String.format("%sWstrEnabled", prefix);
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                dataModel.set(key, state);
            }
        });
    }

    /**
     * createPortsStr
     *
     * @param selectedPorts
     * @return
     */
    public static String createPortsStr(int[] selectedPorts) {

        String selectedPortsStr = "";
        // An empty array, or one with more than 32 entries, gives the single parameter "0".
        if (selectedPorts.length < 1 || selectedPorts.length > 32) {
            return "0";
        }

        boolean firstPortFound = false;
        int firstPort = 0;
        // Walks from the last index down to the highest-index entry above zero. That entry and
        // every entry before it are prepended, so trailing zeros are dropped. Example: {1,0,1,0}
        // skips index 3, then builds "1", then "0,1", then "1,0,1".
        for (int portCnt = selectedPorts.length; portCnt > 0; --portCnt) {
            int port = portCnt - 1;
            int portSelected = selectedPorts[port];
            if (portSelected > 0 && !firstPortFound) {
                firstPortFound = true;
                firstPort = port;
            }
            if (firstPortFound) {
                String comma = "";
                // The string grows leftwards, so only the entry at firstPort, written first, has
                // no comma after it.
                if (port < firstPort) {
                    comma = ",";
                }
                selectedPortsStr = String.format("%d%s%s", portSelected, comma, selectedPortsStr);
            }
        }
        // This branch is reached when every entry is zero or negative.
        if (!firstPortFound) {
            // no port selected: return a single "0" parameter
            return "0";
        } else {
            return selectedPortsStr;
        }
    }

}
