/*
 * Backs the Get Dev State program node, which reads a device state into a script variable the user
 * chooses. A port, a socket name, a wait flag and the return variable name are read and written
 * through base-class accessors keyed by the getdevstate identifier. openView pushes these into the
 * view and wires the variable picker to save edits back, while a keyboard callback checks names
 * typed into a text field before saving them. The node counts as defined only when the port is
 * above -1 and the name passes one shared pattern; the script can wait for the state before it
 * assigns the result of the state query.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.ProgramAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;
import com.ur.urcap.api.domain.variable.Variable;
import com.ur.urcap.api.domain.variable.VariableModel;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.VariablePickerCombobox;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class GriplinkProgramNodeDevstateContribution extends GriplinkProgramNodeCmdExtendedContribution implements ProgramNodeContribution {

    private final GriplinkProgramNodeDevstateView view;
    private final KeyboardInputFactory keyboardFactory;
    /**
     * Kept so the variable model can be read each time the list is built, not just once at
     * construction.
     */
    private final ProgramAPIProvider apiProvider;

    private static final String DATA_MODEL_IDENTIFIER = "getdevstate";


    public GriplinkProgramNodeDevstateContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeDevstateView view, DataModel model) {
        super(apiProvider, view, model);
        this.keyboardFactory = apiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();
        this.apiProvider = apiProvider;
        this.view = view;
        // Registers this contribution with the view; it is the last step, so every field is
        // already set when the view can reach it.
        this.view.setContribution(this);
    }


    // ---------------------------------------------------------------------------------------------------------------
    // ProgramNodeContribution interface
    // ---------------------------------------------------------------------------------------------------------------


    @Override
    public void openView() {
        // Runs the shared base-class setup before the node-specific fields below are restored.
        super.openView();

        // The checkbox may not exist, so the flag is applied only when it was built.
        if (view.chbMWaitforState != null) {
            view.chbMWaitforState.setSelected(getWstrEnabled(DATA_MODEL_IDENTIFIER));
        }

        // Restore persisted return variable name into UI
        String returnVariable = getReturnVariableName(DATA_MODEL_IDENTIFIER);
        GriplinkLog.debug("[DEVSTATE][openView] Restoring return variable: '" + returnVariable + "'");
        // Candidates are loaded before the saved name is set; any failure is swallowed, so opening
        // the node never fails here.
        try { view.loadVariableCandidates(listGlobalVariables()); } catch (Throwable ignore) {}
        // A missing name becomes an empty string, so the view never receives null.
        view.setReturnVariable(returnVariable != null ? returnVariable : "");

        // Persist changes immediately when changed in the View combobox
        view.onReturnVarCommitted(new VariablePickerCombobox.OnChange() {
            @Override public void onChange(String name) {
                setReturnVariableName(DATA_MODEL_IDENTIFIER, name);
            }
        });
    }

    /**
     * Reloads the variable candidates shown in the view.
     */
    public void requestVariableListRefresh() {
        // Uses the same guarded load as openView.
        try { view.loadVariableCandidates(listGlobalVariables()); } catch (Throwable ignore) {}
    }

    /**
     * Collects the names of all variables in the program's variable model, sorted, with blanks and
     * duplicates removed. Each name comes from the display name, else a reflective getName call,
     * else the variable's string form, and is then trimmed; for example, the names "b", " a" and
     * "b" give [a, b]. Any failure, including a missing API, returns an empty list that cannot be
     * modified.
     */
    private List<String> listGlobalVariables() {
        try {
            List<String> names = new ArrayList<String>();

            ProgramAPI programAPI = apiProvider.getProgramAPI();
            VariableModel variableModel = programAPI.getVariableModel();

            // getAll() -> Collection<Variable>
            Collection<Variable> variables = variableModel.getAll();

            for (Variable variable : variables) {
                String name = null;
                // Try common API first
                try { name = variable.getDisplayName(); } catch (Throwable ignore) { /* not present on this version */ }
                // Fallback: reflectively call getName() if available
                if (name == null || name.trim().isEmpty()) {
                    try {
                        name = (String) variable.getClass().getMethod("getName").invoke(variable);
                    } catch (Throwable ignore) { /* not present */ }
                }
                // Last resort fallback: toString()
                if (name == null || name.trim().isEmpty()) {
                    name = String.valueOf(variable);
                }

                name = (name == null) ? "" : name.trim();
                if (!name.isEmpty() && !names.contains(name)) {
                    names.add(name);
                }
            }

            Collections.sort(names);
            return names;
        } catch (Throwable t) {
            // Never crash UI if API is missing - just return empty list
            return Collections.emptyList();
        }
    }

    @Override
    public void closeView() {
        super.closeView();
    }


    @Override
    public String getTitle() {
        String strTitle = localResources.getString("NODE.GETDEVSTATE.TITLE");
        return strTitle;
    }


    @Override
    public boolean isDefined() {

        int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);

        String returnVariableName = getReturnVariableName(DATA_MODEL_IDENTIFIER);
        // The name must be one or more letters, digits or underscores, optionally followed by one
        // bracketed index that is an identifier or a single digit; for example, pos, 1x and pos[i]
        // pass, while pos[12], a-b and an empty name do not.
        boolean varOk = (returnVariableName != null) && !returnVariableName.isEmpty() && returnVariableName.matches("^((_)*([a-zA-Z\\d_]){1,})(\\[(([a-zA-Z_]\\w*)|\\d)\\]){0,1}$");

        // A port of -1 or lower makes the node undefined even when the name is valid.
        return (assignedPort > -1) && varOk;
    }


    public void generateScript(ScriptWriter writer) {

        // Get params
        String socketName = getSocketName(DATA_MODEL_IDENTIFIER);
        int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
        boolean wstrEnabled = getWstrEnabled(DATA_MODEL_IDENTIFIER);
        String returnVariableName = getReturnVariableName(DATA_MODEL_IDENTIFIER);

        // Generate script
        // Run Wait-State-Reached command if opted in the UI
        if(wstrEnabled) {
            // Written before the state query, so the script waits first; port 2 on socket S gives
            // GL_WSTR(2,"S").
            writer.appendLine(String.format("GL_WSTR(%d,\"%s\")", assignedPort, socketName));
        }

        String cmdStr = String.format("GL_DEVSTATE(%d,\"%s\")", assignedPort, socketName);
        // Writes an assignment of the GL_DEVSTATE call's result to the chosen variable, for
        // example GL_DEVSTATE(2,"S") for port 2 and socket S.
        writer.assign(returnVariableName, cmdStr);
    }


    // Input value is pre-init'd
    public KeyboardTextInput keyboardInitText(String initialValue) {
        // Builds a new string keyboard on every call, prefilled with initialValue.
        KeyboardTextInput keyboardInput = this.keyboardFactory.createStringKeyboardInput();
        keyboardInput.setInitialValue(initialValue);

        return keyboardInput;
    }


    // String input value is expected
    public KeyboardInputCallback<String> keyboardICbTextfieldString(final JTextField tefCallback) {

        // The returned callback is bound to one text field and routes input by that field's
        // component name, which must have the form type#index.
        return new KeyboardInputCallback<String>() {

            @Override
            public void onOk(String inputVal) {

                String elementType;
                int elementIdx = -1;

                // The field shows the typed text before any check; if the name cannot be parsed,
                // the method returns early and that unchecked text stays in the field.
                tefCallback.setText(inputVal);

                // Get element type and index from name
                String elementName = tefCallback.getName();

                try {
                    // Split string, e.g. "tefElementName#idx"
                    elementType = elementName.split("#")[0];
                    // A name with no '#', a null name or a non-numeric index throws here and is
                    // logged; tefReturnVariableName#0 gives type tefReturnVariableName and index
                    // 0.
                    elementIdx = Integer.valueOf(elementName.split("#")[1]);
                }
                catch (Exception exc) {
                    GriplinkLog.logException(exc, "Failed to get element type and/or index");
                    return;
                }

                // Only indexes of zero or more are handled; a negative index is just logged.
                if (elementIdx >= 0) {

                    // Handle callback
                    if(elementType.equals("tefReturnVariableName")) {

                        // Validate input value
                        if ((inputVal == null) || inputVal.isEmpty() || !inputVal.matches("^((_)*([a-zA-Z\\d_]){1,})(\\[(([a-zA-Z_]\\w*)|\\d)\\]){0,1}$")) {

                            // Reset input value to previous valid value
                            tefCallback.setText(getReturnVariableName(DATA_MODEL_IDENTIFIER));

                            // Input that fails the same pattern as isDefined puts the stored name
                            // back in the field; the message dialog is queued on the event thread
                            // instead of being shown from inside the callback.
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(null, localResources.getString("MESSAGES.INVALID_VARIABLE_NAME.TEXT"));
                                }
                            });

                            return;
                        }

                        tefCallback.setText(inputVal);
                        // Saving only after the check means this path never stores a name that
                        // fails the pattern.
                        setReturnVariableName(DATA_MODEL_IDENTIFIER, inputVal);
                    }
                    else {
                        // This should never happen...
                        GriplinkLog.error(String.format("[Devstate][Contribution] KeyboardInput event handler: Unhandled element type '%s'", elementType));
                    }
                }
                else {
                    // This should never happen...
                    GriplinkLog.error(String.format("[Devstate][Contribution] KeyboardInput event handler: Element index %d out of range", elementIdx));
                }
            }
        };
    }

    @Override
    protected String getPrefix() {
        // Gives the base class the getdevstate identifier.
        return DATA_MODEL_IDENTIFIER;
    }

}
