/*
 * Backs the multi-port grip node. It reads a selection flag for each of 32 ports, a preset and the
 * getWstrEnabled flag from the data model under the "multigrip" key, and writes one GL_MGRIP
 * script call from them. openView pushes the stored flags and preset into the view's checkboxes
 * and preset combo before the inherited openView runs. isDefined requires at least one selected
 * port and a set preset.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdMultiExtendedContribution;

import java.util.Arrays;
import java.util.Locale;

/**
* GRIPLINK MGRIP Node - Contribution
*/
public class GriplinkProgramNodeMultigripContribution 
    extends GriplinkProgramNodeCmdMultiExtendedContribution 
    implements ProgramNodeContribution {

    /**
     * Kept so openView can reach the view's port checkboxes and preset combo directly.
     */
    private final GriplinkProgramNodeMultigripView view;

    private static final String DATA_MODEL_IDENTIFIER = "multigrip";

    public GriplinkProgramNodeMultigripContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeMultigripView view, 
        DataModel model) {

        super(apiProvider, view, model);

        this.view = view;
    }

    @Override
    public void openView() {

        // Syncs only as many ports as the view has checkboxes, with port n going to checkbox n.
        for (int port=0; port<view.alChbPorts.size(); port++) {
            view.alChbPorts.get(port).setSelected(getPortSelected(DATA_MODEL_IDENTIFIER, port));
        }

        // The stored preset becomes the combo index, so an unset value of -1 leaves the combo with
        // no selection.
        view.cobAssignedPreset.setSelectedIndex(getAssignedPreset(DATA_MODEL_IDENTIFIER));

        super.openView();
    }

    @Override
    public void closeView() {

        super.closeView();
    }

    @Override
    public String getTitle() {

        String strTitle = localResources.getString("NODE.MGRIP.TITLE");
        return strTitle;
    }

    @Override
    public boolean isDefined() {

        boolean noPortSelected = true;
        // Stops at the first selected port; for example, with only port 7 selected, noPortSelected
        // still becomes false.
        for (int port=0; port<32; port++) {
            if (getPortSelected(DATA_MODEL_IDENTIFIER, port)) {
                noPortSelected = false;
                break;
            }
        }

        int assignedPreset = getAssignedPreset(DATA_MODEL_IDENTIFIER);
        
        // True only when some port is selected and the preset is 0 or above.
        return ((noPortSelected == false) && (assignedPreset > -1));
    }

    @Override
    public void generateScript(ScriptWriter writer) {

        // Holds one 0/1 entry per port; for example, ports 0 and 2 selected give 1 at indices 0
        // and 2, which createPortsStr turns into the bracketed list.
        int[] selectedPorts = new int[32];

        Arrays.fill(selectedPorts,0);
        for (int port=0; port<32; port++) {
            selectedPorts[port] = (getPortSelected(DATA_MODEL_IDENTIFIER, port)) ? 1 : 0;
        }
        String selectedPortsStr = createPortsStr(selectedPorts);

        int assignedPreset = getAssignedPreset(DATA_MODEL_IDENTIFIER);

        String socketName = getSocketName(DATA_MODEL_IDENTIFIER);

        // The flag is written as the script literal True or False.
        String wstrString = (getWstrEnabled(DATA_MODEL_IDENTIFIER)) ? "True" : "False";

        // For example, preset 1, flag on and socket "s" yield GL_MGRIP([...],1,True,"s"), with the
        // port list supplied by createPortsStr.
        writer.appendLine(String.format(Locale.US, 
            "GL_MGRIP([%s],%d,%s,\"%s\")", selectedPortsStr, assignedPreset, wstrString, socketName));
    }
}
