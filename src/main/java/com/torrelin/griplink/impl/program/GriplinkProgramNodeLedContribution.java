/*
 * Backs the LED program node by keeping its assigned port and preset under the "led" key. The node
 * counts as defined only when both values are set, and generateScript writes a GL_LED call from
 * them. It registers itself with its view at construction and restores the preset selection before
 * the inherited openView runs.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution;

import java.util.Locale;

/**
* GRIPLINK LED Node - Contribution
*/
public class GriplinkProgramNodeLedContribution 
    extends GriplinkProgramNodeCmdExtendedContribution 
    implements ProgramNodeContribution {

    private final GriplinkProgramNodeLedView view;

    private static final String DATA_MODEL_IDENTIFIER = "led";

    public GriplinkProgramNodeLedContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeLedView view, 
        DataModel model) {

        super(apiProvider, view, model);

        this.view = view;
        this.view.setContribution(this);
    }

    @Override
    public void openView() {
        
        // Runs before super.openView so the saved preset is restored ahead of the inherited
        // opening steps.
        restorePresetSelection(DATA_MODEL_IDENTIFIER);

        super.openView();
    }

    @Override
    protected void triggerPresetLoad(int portId) {
        // A null view is skipped; otherwise the view reloads its preset list for the given port.
        if (view != null) {
            view.loadPresetsForSelectedPort(portId);
        }

    }

    @Override
    public void closeView() {

        super.closeView();
    }

    @Override
    public String getTitle() {

        String strTitle = localResources.getString("NODE.LED.TITLE");
        return strTitle;
    }

    @Override
    public boolean isDefined() {

        int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);

        int assignedPreset = getAssignedPreset(DATA_MODEL_IDENTIFIER);
        
        // -1 marks an unset value, so for example port 2 with preset -1 gives false.
        return ((assignedPort > -1) && (assignedPreset > -1));
    }

    @Override
    public void generateScript(ScriptWriter writer) {

        String socketName = getSocketName(DATA_MODEL_IDENTIFIER);

        int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
        
        int assignedPreset = getAssignedPreset(DATA_MODEL_IDENTIFIER);
        
        // Locale.US keeps the integers as plain ASCII digits; port 2, preset 5 and socket "gl"
        // yield GL_LED(2,5,"gl").
        writer.appendLine(String.format(Locale.US, 
            "GL_LED(%d,%d,\"%s\")", assignedPort, assignedPreset, socketName));
    }

    @Override
    protected String getPrefix() {
        // Returns the same "led" key used for the stored port and preset.
        return DATA_MODEL_IDENTIFIER;
    }
}
