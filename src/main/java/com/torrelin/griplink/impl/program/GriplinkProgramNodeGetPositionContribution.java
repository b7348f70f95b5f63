/*
 * Implements the get-position program node, which stores an assigned port and a return variable
 * name under the "getposition" key. For this node, generateScript emits a single script assignment
 * of a GL_VALUE call. openView connects the shared view's variable picker to this node's model,
 * restores the port selection, fills the picker with sorted global variable names and reselects
 * the stored name, then defers to the base class. isDefined requires both a port above -1 and a
 * non-empty variable name. A string-keyboard callback checks typed variable names against a
 * pattern and reverts the field when the name fails.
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

public class GriplinkProgramNodeGetPositionContribution extends GriplinkProgramNodeCmdExtendedContribution implements ProgramNodeContribution {

    private final GriplinkProgramNodeGetPositionView view;
    private final KeyboardInputFactory keyboardFactory;
    private final ProgramAPIProvider apiProvider;
    private static final String DATA_MODEL_IDENTIFIER = "getposition";

    public GriplinkProgramNodeGetPositionContribution(ProgramAPIProvider apiProvider,
            GriplinkProgramNodeGetPositionView view,
            DataModel model) {
        super(apiProvider, view, model);
        // The keyboard factory is fetched once here and reused by every keyboardInitText call.
        keyboardFactory = apiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();
        this.apiProvider = apiProvider;
        this.view = view;
    }

    @Override
    public void openView() {

        // Commit selection changes back to the data model of this node, also those of the restore
        // below (the view is shared by all nodes of this kind)
        view.onReturnVarCommitted(new VariablePickerCombobox.OnChange() {
            @Override
            public void onChange(String name) {
                // Writes under this node's key, so with the shared view each node writes only into
                // its own model while its view is open.
                setReturnVariableName(DATA_MODEL_IDENTIFIER, name);
            }
        });
        int portCount = getPortCount();
        restorePortSelection(DATA_MODEL_IDENTIFIER, portCount);
        // Load global variable candidates for the picker
        try {
            // Any failure while loading leaves the picker as it was and does not interrupt the
            // rest of openView.
            view.loadVariableCandidates(listGlobalVariables());
        } catch (Throwable ignored) {
            // On failure, keep current UI as-is.
        }
        // Restore variable selection from model
        String rv = getReturnVariableName(DATA_MODEL_IDENTIFIER);
        // A null or empty stored name skips the restore, so the picker keeps whatever selection it
        // already shows.
        if (rv != null && rv.length() > 0) {
            // keep initial and set as current selection in dropdown
            view.setReturnVariableInitial(rv);
            view.setSelectedVariable(rv);
        }

        // The base class runs last, after the port, candidates and variable selection have been
        // restored.
        super.openView();
    }

    /** Reloads the variable candidates shown by the view. */
    public void requestVariableListRefresh() {
        try {
            view.loadVariableCandidates(listGlobalVariables());
        } catch (Throwable ignored) {
            // If it fails, keep the view's previous list.
        }
    }

    /**
     * Returns a sorted, de-duplicated list of global variable names currently defined in the
     * variable model.
     */
    private List<String> listGlobalVariables() {
        // Each name is resolved in three steps: getDisplayName, then a reflective getName, then
        // toString. The result is trimmed, and empty names and duplicates are dropped. For
        // example, display names " b", "A" and "b" give ["A", "b"]. Any failure returns an empty
        // list instead of throwing.
        try {
            List<String> names = new ArrayList<String>();
            ProgramAPI p = apiProvider.getProgramAPI();
            VariableModel vm = p.getVariableModel();
            Collection<Variable> vars = vm.getAll();
            for (Variable v : vars) {
                String n = null;
                // Try a few common accessors without hard-depending on internals:
                try {
                    n = v.getDisplayName();
                } catch (Throwable ignored) {
                }
                if (n == null || n.trim().isEmpty()) {
                    try {
                        // Reflection is used so the code compiles whether or not the variable
                        // class exposes getName; a missing method throws and falls through to
                        // toString.
                        n = (String) v.getClass().getMethod("getName").invoke(v);
                    } catch (Throwable ignored) {
                    }
                }
                if (n == null || n.trim().isEmpty()) {
                    n = String.valueOf(v);
                }
                n = (n == null) ? "" : n.trim();
                if (!n.isEmpty() && !names.contains(n)) {
                    names.add(n);
                }
            }
            // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
            Collections.sort(names);
            return names;
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    @Override
    public void closeView() {

        super.closeView();
    }

    public String getTitle() {

        String strTitle;
        strTitle = localResources.getString("NODE.GETPOSITION.TITLE");
        return strTitle;
    }

    public boolean isDefined() {
        int assignedPort = this.getAssignedPort(DATA_MODEL_IDENTIFIER);
        String returnVariableName = this.getReturnVariableName(DATA_MODEL_IDENTIFIER);

        // -1 marks "no port". For example, port 0 with name "pos" is defined, while port -1 or an
        // empty name is not.
        return (assignedPort > -1 && returnVariableName != null && !returnVariableName.isEmpty());

    }

    public void generateScript(ScriptWriter writer) {


        String socketName = this.getSocketName(DATA_MODEL_IDENTIFIER);
        int assignedPort = this.getAssignedPort(DATA_MODEL_IDENTIFIER);
        String returnVariableName = this.getReturnVariableName(DATA_MODEL_IDENTIFIER);

        // For example, port 2 and socket "gl" produce GL_VALUE(2,0,"gl"), which is then assigned
        // to the stored return variable. The middle argument is always 0.
        String cmdStr = String.format("GL_VALUE(%d,0,\"%s\")", assignedPort, socketName);
        writer.assign(returnVariableName, cmdStr);
    }

    public KeyboardTextInput keyboardInitText(String initialValue) {


        KeyboardTextInput keyboardInput = keyboardFactory.createStringKeyboardInput();
        keyboardInput.setInitialValue(initialValue);

        return keyboardInput;
    }

    public KeyboardInputCallback<String> keyboardICbTextfieldString(final JTextField tefCallback) {


        return new KeyboardInputCallback<String>() {
            @Override
            public void onOk(String inputVal) {

                int elementIdx = -1;
                String elementType;

                // The typed text is shown at once; the checks below may replace it again.
                tefCallback.setText(inputVal);

                String elementName = tefCallback.getName();
                try {
                    // The field name must have the form "type#index". A name with no '#' or a
                    // non-numeric index throws, the error is logged, and the typed text stays in
                    // the field without being stored.
                    elementType = elementName.split("#")[0];
                    elementIdx = Integer.valueOf(elementName.split("#")[1]);
                } catch (Exception exc) {
                    GriplinkLog.logException(exc, "Failed to get element type and/or index");
                    return;
                }


                if (elementIdx >= 0) {
                    if (elementType.equals("tefReturnVariableName")) {
                        if (inputVal != null && !inputVal.isEmpty()
                                && inputVal.matches("^((_)*([a-zA-Z\\d_]){1,})(\\[(([a-zA-Z_]\\w*)|\\d)\\]){0,1}$")) {
                            tefCallback.setText(inputVal);
                            setReturnVariableName(DATA_MODEL_IDENTIFIER, inputVal);
                        } else {
                            // On a rejected name, the field reverts to the stored name. The
                            // message dialog is queued with invokeLater, so it appears after this
                            // callback has returned.
                            tefCallback.setText(getReturnVariableName(DATA_MODEL_IDENTIFIER));
                            EventQueue.invokeLater(new Runnable() {

                                @Override
                                public void run() {

                                    JOptionPane.showMessageDialog(null,
                                            localResources.getString("MESSAGES.INVALID_VARIABLE_NAME.TEXT"));
                                }
                            });
                        }
                    } else {
                        GriplinkLog.println(String.format("KeyboardInput event handler: Unhandled element type '%s'", elementType));
                    }
                } else {
                    GriplinkLog.println(String.format("KeyboardInput event handler: Element index %d out of range", elementIdx));
                }
            }
        };
    }

    @Override
    protected String getPrefix() {
        // Hands the same data-model key to the base class, matching the key used by the methods
        // above.
        return DATA_MODEL_IDENTIFIER;
    }


}
