/*
 * Configures a node that reads one indexed value from the gripper and assigns it to a script
 * variable. Settings live in the node's data model under keys built from the "value" prefix, and
 * inherited helpers handle the port, socket and return variable name. Each time the view opens,
 * the node rebinds the shared view's picker callback to itself, restores its saved value index and
 * variable name, and refreshes the list of global variable names. Script generation writes a
 * single assignment of a GL_VALUE call, and the node counts as defined only once port, value index
 * and variable name are all set.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.ProgramAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;
import com.ur.urcap.api.domain.variable.Variable;
import com.ur.urcap.api.domain.variable.VariableModel;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.VariablePickerCombobox;
import com.torrelin.griplink.impl.program.api.ValueOption;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class GriplinkProgramNodeValueContribution extends GriplinkProgramNodeCmdExtendedContribution
    implements ProgramNodeContribution
{
    private final GriplinkProgramNodeValueView view;
    private final KeyboardInputFactory keyboardFactory;
    private final ProgramAPIProvider apiProvider;
    /**
     * Prefix for this node's data model keys; for example, the value index is stored under
     * "valueValueIndex".
     */
    private static final String DATA_MODEL_IDENTIFIER = "value";

    public GriplinkProgramNodeValueContribution(ProgramAPIProvider apiProvider,
            GriplinkProgramNodeValueView view, DataModel model)
    {
        super(apiProvider, view, model);
        this.keyboardFactory = apiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();
        this.apiProvider = apiProvider;
        this.view = view;
        // Gives the shared view a reference to this contribution so its panels can call back, for
        // example to refresh the variable list.
        this.view.setContribution(this);
    }

    @Override
    public void openView()
    {
        // commit edits from the picker into the data model of this node, also those of the
        // restore below (the view is shared by all nodes of this kind)
        view.onReturnVarCommitted(new VariablePickerCombobox.OnChange() {
            @Override public void onChange(String name) {
                setReturnVariableName(DATA_MODEL_IDENTIFIER, name);
            }
        });
        // first restore the stored value index selection
        restoreValueIndexSelection(DATA_MODEL_IDENTIFIER);
        // then populate variable candidates from ProgramAPI
        try { view.loadVariableCandidates(listGlobalVariables()); } catch (Throwable ignore) {}
        // initialize return variable name in view
        String rv = getReturnVariableName(DATA_MODEL_IDENTIFIER);
        // A missing or empty stored name leaves the view's field and picker as they are.
        if (rv != null && rv.length() > 0) {
            view.setReturnVariableInitial(rv);
            view.setSelectedVariable(rv);
        }
        super.openView();
    }

    /**
     * Public hook for panels to request a refresh of the variable candidates.
     */
    public void requestVariableListRefresh() {
        // Errors are swallowed, so a refresh never throws back to the panel that asked for it.
        try { view.loadVariableCandidates(listGlobalVariables()); } catch (Throwable ignore) {}
    }

    /**
     * Build a de-duplicated, sorted list of variable names, falling back to reflection
     * and toString() when no display name is available.
     */
    private List<String> listGlobalVariables() {
        // Each name comes from the display name, then from a reflective getName() call, then from
        // toString(). It is trimmed, and blanks and repeats are dropped, so display names " b",
        // "a" and "b" give ["a", "b"].
        try {
            List<String> names = new ArrayList<String>();
            ProgramAPI p = apiProvider.getProgramAPI();
            VariableModel vm = p.getVariableModel();
            Collection<Variable> vars = vm.getAll();
            for (Variable v : vars) {
                String n = null;
                try { n = v.getDisplayName(); } catch (Throwable ignore) {}
                if (n == null || n.trim().isEmpty()) {
                    // This throws if the variable's class has no public getName or if it returns a
                    // non-String; both cases are caught and the toString fallback follows.
                    try { n = (String) v.getClass().getMethod("getName").invoke(v); } catch (Throwable ignore) {}
                }
                if (n == null || n.trim().isEmpty()) { n = String.valueOf(v); }
                n = n == null ? "" : n.trim();
                if (!n.isEmpty() && !names.contains(n)) {
                    names.add(n);
                }
            }
            // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
            Collections.sort(names);
            return names;
        } catch (Throwable t) {
            // On any failure the picker gets an empty, unmodifiable list instead of an exception.
            return Collections.emptyList();
        }
    }

    @Override
    public void closeView()
    {
        super.closeView();
    }

    @Override
    public String getTitle()
    {
        String strTitle = localResources.getString("NODE.VALUE.TITLE");
        return strTitle;
    }

    @Override
    public boolean isDefined()
    {
        int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
        int valueIndex = getValueIndexValue(DATA_MODEL_IDENTIFIER);
        String returnVariableName = getReturnVariableName(DATA_MODEL_IDENTIFIER);

        // All three must be set: a port or value index of -1, or a null or empty variable name,
        // keeps the node undefined.
        return assignedPort > -1 && valueIndex > -1 && returnVariableName != null && !returnVariableName.isEmpty();
    }

    @Override
    public void generateScript(ScriptWriter writer)
    {
        String socketName = getSocketName(DATA_MODEL_IDENTIFIER);
        int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
        int valueIndex = getValueIndexValue(DATA_MODEL_IDENTIFIER);
        String returnVariableName = getReturnVariableName(DATA_MODEL_IDENTIFIER);

        // With port 2, value index 5 and socket "sock1" this yields GL_VALUE(2,5,"sock1"), which
        // the writer assigns to the return variable.
        String cmdStr = String.format("GL_VALUE(%d,%d,\"%s\")", assignedPort, valueIndex, socketName);
        writer.assign(returnVariableName, cmdStr);
    }

    public int getValueIndexValue(String prefix)
    {
        String key = String.format("%sValueIndex", prefix);
        // A key that was never set yields -1, which isDefined treats as unset.
        return Integer.valueOf(dataModel.get(key, -1));
    }

    public void setValueIndexValue(String prefix, final int index)
    {
        final String key = String.format("%sValueIndex", prefix);
        // Recording through the undo/redo manager makes the change one undoable step.
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges()
        {
            @Override
            public void executeChanges()
            {
                dataModel.set(key, index);
            }
        });
    }

    protected void restoreValueIndexSelection(String prefix)
    {
        // Items are matched by the option's own value index, not by combobox position: a saved 7
        // held by the third item selects position 2.
        int savedValueIndex = getValueIndexValue(prefix);
        
        GriplinkLog.debug("[GETVALUE][NODE] Restoring value index selection: savedValueIndex=" + savedValueIndex);
        
        // Find the value option by stored valueIndex value inside the ComboBox
        for (int i = 0; i < view.cobValueIndex.getItemCount(); i++) {
            ValueOption option = view.cobValueIndex.getItemAt(i);
            if (option != null && option.getValueIndex() == savedValueIndex) {
                view.cobValueIndex.setSelectedIndex(i);
                GriplinkLog.debug("[GETVALUE][NODE] Restored value index " + savedValueIndex + " at combobox position " + i);
                return;
            }
        }
        
        // If not found, keep current selection (don't change it)
        GriplinkLog.debug("[GETVALUE][NODE] Value index " + savedValueIndex + " not found in combobox, keeping current selection");
    }

    @Override
    protected String getPrefix() {
        // Lets the inherited helpers build their keys with the same "value" prefix used here.
        return DATA_MODEL_IDENTIFIER;
    }

    /**
     * Returns a KeyboardTextInput with the given initial value set.
     *
     * @param anInitText initial text of the keyboard input
     * @return KeyboardTextInput
     */
    public KeyboardTextInput keyboardInitText(String anInitText)
    {
        // A new input object is created on every call, carrying only the given initial text.
        KeyboardTextInput strKeyboardInput = keyboardFactory.createStringKeyboardInput();
        strKeyboardInput.setInitialValue(anInitText);
        return strKeyboardInput;
    }

    /**
     * Returns a callback bound to one text field; on OK it reads the field's name to decide which
     * setting the entered text updates.
     */
    public KeyboardInputCallback<String> keyboardICbTextfieldString(final JTextField tefCallback)
    {
        final GriplinkProgramNodeValueContribution thisContribution = this;

        KeyboardInputCallback<String> anCallback = new KeyboardInputCallback<String>()
        {
            @Override
            public void onOk(String inputVal)
            {
                int elementIdx = -1;
                // The field shows the input before validation, and an invalid return variable name
                // is replaced below with the stored one.
                tefCallback.setText(inputVal);
                // element name has the form "<type>#<index>"
                String elementName = tefCallback.getName();
                String elementType;
                try
                {
                    elementType = elementName.split("#")[0];
                    // "tefReturnVariableName#0" gives type "tefReturnVariableName" and index 0. A
                    // name without "#" throws on the [1] lookup and a non-numeric index throws on
                    // parsing; both are logged, and the callback returns with the field still
                    // showing the input.
                    elementIdx = Integer.valueOf(elementName.split("#")[1]);
                }
                catch (Exception exc)
                {
                    GriplinkLog.logException(exc, "Failed to get element type and/or index");
                    return;
                }

                // A negative index, as in "tefReturnVariableName#-1", parses but is rejected here.
                if (elementIdx >= 0)
                {
                    // Check for name to see input key type
                    if (elementType.equals("tefReturnVariableName"))
                    {
                        // The pattern accepts letters, digits and underscores, with an optional
                        // single bracketed suffix that holds one digit or an identifier; "result"
                        // and "arr[2]" pass, while "my var" fails.
                        if (inputVal == null || inputVal.isEmpty() || !inputVal.matches("^((_)*([a-zA-Z\\d_]){1,})(\\[(([a-zA-Z_]\\w*)|\\d)\\]){0,1}$"))
                        {
                            tefCallback.setText(getReturnVariableName(DATA_MODEL_IDENTIFIER));
                            // The message dialog is queued on the Swing event thread, not shown
                            // inside the keyboard callback.
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(null, localResources.getString("MESSAGES.INVALID_VARIABLE_NAME.TEXT"));
                                }
                            });
                        }
                        else
                        {
                            tefCallback.setText(inputVal);
                            // this will be stored as a return variable name in the program
                            thisContribution.setReturnVariableName(DATA_MODEL_IDENTIFIER, inputVal);
                        }
                    }
                    else
                    {
                        GriplinkLog.error("[GETVALUE][HANDLER] KeyboardInput handler: Unhandled element type '" + elementType + "'");
                    }
                }
                else
                {
                    GriplinkLog.error("[GETVALUE][HANDLER] KeyboardInput handler: Element index " + elementIdx + " out of range");
                }

            }
        };
        return anCallback;
    }

}
