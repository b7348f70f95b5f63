package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution;

import java.util.Locale;

/**
 * GriplinkProgramNodeReleaseContribution manages program-level behavior for the GRIPLINK Release node.
 *
 * <p>This class is responsible for:</p>
 * <ul>
 *   <li>Interfacing with the program model and the {@link DataModel}</li>
 *   <li>Restoring the previously selected preset and blocking option (during node reselection)</li>
 *   <li>Generating the URScript code to execute the gripper release command</li>
 * </ul>
 *
 * <p>It builds upon the shared command logic defined in
 * {@link com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution}
 * and uses the generated script snippet {@code GL_RELEASE} as its execution unit.</p>
 *
 * <h3>Purpose in the GRIPLINK URCap</h3>
 * This contribution corresponds to the <b>"Release"</b> program node.
 * It allows the user to insert a node in the program tree that sends a release command to the
 * gripper using a selected port and preset.
 *
 */
public class GriplinkProgramNodeReleaseContribution extends GriplinkProgramNodeCmdExtendedContribution implements ProgramNodeContribution {

    // the view associated with this contribution (in order to interact with UI elements)
    /** The associated {@link GriplinkProgramNodeReleaseView} that provides the program node UI. */
    private final GriplinkProgramNodeReleaseView view;

    /**
     * Key under which this node's port, preset, socket and block values are stored in the data
     * model.
     */
    final private static String DATA_MODEL_IDENTIFIER = "release";

    public GriplinkProgramNodeReleaseContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeReleaseView view, DataModel model) {
        super(apiProvider,view,model);
        this.view = view;
        // Gives the view a back-reference so its UI events can update this contribution.
        this.view.setContribution(this);
    }

    @Override
    public void openView() {
        // Restore the preset selection when viewing the already inserted node
        restorePresetSelection(DATA_MODEL_IDENTIFIER);

        // Also restore the checkbox state from data model
        view.chbDoBlock.setSelected(getDoBlockEnabled(DATA_MODEL_IDENTIFIER));

        super.openView();
    }

    @Override
    protected void triggerPresetLoad(int portId) {
        // If the base constructor calls this, the final field is still unassigned (null) and the
        // reload is skipped.
        if (view != null) {
            view.loadPresetsForSelectedPort(portId);  // always reload, simply overwrite
        }
    }

    /**
     * Called when the program node is closed in the UI.
     */
    @Override
    public void closeView() {
        super.closeView();
    }

    /**
     * Returns the display title of this node in the UR program tree.
     *
     * @return The localized title from resources.
     */
    @Override
    public String getTitle() {
        String strTitle = localResources.getString("NODE.RELEASE.TITLE");

        return strTitle;
    }

    /**
     * Indicates whether the program node is fully configured.
     *
     * @return true if a port and preset are selected, false otherwise.
     */
    @Override
    public boolean isDefined() {
        // A value of -1 (or any negative) means nothing is selected, so the node stays undefined.
        int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
        int assignedPreset = getAssignedPreset(DATA_MODEL_IDENTIFIER);

        // Node is defined when one port and one preset is selected
        return assignedPort > -1 && assignedPreset > -1;
    }

    /**
     * Generates the URScript snippet for performing a release operation.
     *
     * <p>This includes:
     * <ul>
     *   <li>Setting the gripper state to NOT_INITIALIZED</li>
     *   <li>Calling {@code GL_RELEASE} with selected port and preset</li>
     *   <li>Handling a potential fault case</li>
     * </ul>
     *
     * @param writer The object used to output URScript code.
     */
    @Override
    public void generateScript(ScriptWriter writer) {

        // The same socket name goes to GL_RELEASE and GL_DEVSTATE so both address the same
        // connection.
        String socketName = getSocketName(DATA_MODEL_IDENTIFIER);
        // if set, the command will wait for the gripper to stop moving
        boolean doBlockEnabled = getDoBlockEnabled(DATA_MODEL_IDENTIFIER);
        // The script call takes the blocking flag as 0 or 1, not as a boolean.
        int doBlockInt = (doBlockEnabled) ? 1 : 0;

        int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
        int assignedPreset = getAssignedPreset(DATA_MODEL_IDENTIFIER);

        // reset gripper_state variable
        writer.assign("gripper_state", "S_NOT_INITIALIZED");

        // execute the GL_RELEASE script code with passed in parameters
        writer.appendLine(String.format(Locale.US,"GL_RELEASE(%d,%d,%d,\"%s\")",assignedPort,assignedPreset,doBlockInt,socketName));

        // set the gripper_state var based on the result from the final call
        String cmdStr = String.format("GL_DEVSTATE(%d,\"%s\")", assignedPort, socketName);
        // The state is read back from the device after the release, so the fault check tests the
        // device state.
        writer.assign("gripper_state", cmdStr);

        // condition block for the case that GL_RELEASE was not successful
        writer.ifCondition("gripper_state == S_FAULT");
        writer.end();
    }

    // return the identifier to be used in the data model
    @Override
    protected String getPrefix() {
        return DATA_MODEL_IDENTIFIER;
    }
}
