/*
 * Builds the Swing panel for a get-position program node: an explanation text, the port selection
 * panel and a dropdown of program variables that receive the result. buildUI must run first. It
 * stores the contribution provider that every later handler calls, and it builds the picker that
 * loadVariableCandidates and setSelectedVariable otherwise skip. A picked return variable takes
 * two paths. The picker's change callback validates it and forwards it to the callback set by
 * onReturnVarCommitted, while comboBoxAction validates it again and writes it to the node's data
 * model under the getposition identifier. Opening the dropdown asks the contribution to refresh
 * its variable list.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.VariablePickerCombobox;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.common.WRLabelHeader;
import com.torrelin.griplink.impl.common.vars.providers.ProgramScopeVaribaleProvider;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedView;
import com.torrelin.griplink.impl.style.Style;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class GriplinkProgramNodeGetPositionView
        extends GriplinkProgramNodeCmdExtendedView
        implements SwingProgramNodeView<GriplinkProgramNodeGetPositionContribution> {

    /**
     * Set by buildUI; each handler looks up the current contribution through it on every call
     * rather than keeping one.
     */
    private ContributionProvider<GriplinkProgramNodeGetPositionContribution> programNode;

    public JPanel pnlParamsWarning;
    public WRLabel wrlCurrentPosition;

    /**
     * Identifier passed with every port and return-variable write to the data model.
     */
    private static final String DATA_MODEL_IDENTIFIER = "getposition";

    // UI: return variable picker
    private VariablePickerCombobox retVarPicker;
    /**
     * Callback registered through onReturnVarCommitted; it only receives names that pass the
     * picker's validation, and it may stay null, in which case valid names are only cleared of the
     * error border.
     */
    private VariablePickerCombobox.OnChange commitReturnVar;
    /**
     * Starts true and is cleared only in setReturnVariableInitial, so the picker's change callback
     * ignores every change until that method has run once; it also hides the value that method
     * sets itself.
     */
    private boolean suppressEvents = true;

    public GriplinkProgramNodeGetPositionView(Style s) {
        super(s);
    }

    public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeGetPositionContribution> programNode) {
        this.programNode = programNode;
        this.buildCmdExtendedUI(panelMainFrame, "pnlGetPosition", false);
    }

    @Override
    public void initExplanationPanel() {
        // Initialize explanation panel
        JPanel pnlExplanation = new JPanel();
        pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
        pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>",
                    localResources.getString("NODE.GETPOSITION.EXPLANATION.TEXT"))));
        // Inserted at index 0 so the explanation comes before any sub-panel already in the list,
        // while initParamsSelectionPanel appends its panel at the end.
        this.subPanels.add(0, pnlExplanation);
    }

    @Override
    protected void initParamsSelectionPanel() {
        JPanel pnlParamsSelection, pnlRetVariableSelection, pnlPortSelection;
        GridLayout grlGridLayout;

        // Zero rows with two columns lets the grid add rows as needed while keeping the port and
        // return-variable panels side by side.
        grlGridLayout = new GridLayout(0,2);

        pnlPortSelection = initPortSelectionPanel();
        pnlRetVariableSelection = initRetVariableSelectionPanel();

        pnlParamsSelection = new JPanel();

        grlGridLayout.setVgap(5);
        grlGridLayout.setHgap(10);

        pnlParamsSelection.setLayout(grlGridLayout);

        pnlParamsSelection.add(pnlPortSelection);
        pnlParamsSelection.add(pnlRetVariableSelection);

        this.subPanels.add(pnlParamsSelection);
    }

    private JPanel initRetVariableSelectionPanel() {
        GridBagConstraints c = new GridBagConstraints();
        JPanel pnlPanel = new JPanel();

        pnlPanel.setLayout(new GridBagLayout());

        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1;

        c.gridx = 0;
        c.gridy = 0;

        // create the return variable header
        pnlPanel.add(
                new WRLabelHeader(
                        localResources.getString("EXPRESSIONS.RETURN_VARIABLE_NAME"),
                        style.getHeaderFontSize(1)), c
        );

        // Initialize return-variable picker with default values
        List<String> defaults = new ProgramScopeVaribaleProvider().listVariableNames();

        // The picker starts with an empty value and the program-scope variable names read once at
        // build time.
        this.retVarPicker = new VariablePickerCombobox(
                localResources.getString("EXPRESSIONS.RETURN_VARIABLE_NAME"),
                "",
                defaults,
                new VariablePickerCombobox.OnChange() {
                    @Override
                    public void onChange(String v) {
                        if (suppressEvents) return;
                        // Accepts word characters with at most one bracketed index that is a
                        // single digit or an identifier: pos, pos[3] and pos[idx] pass, while
                        // pos[12], my pos and the empty string get the error border; unlike
                        // comboBoxAction, the value is not trimmed first.
                        if (v != null && v.matches("^((_)*([a-zA-Z\\d_]){1,})(\\[(([a-zA-Z_]\\w*)|\\d)\\]){0,1}$")) {
                            if (commitReturnVar != null) commitReturnVar.onChange(v);
                            VariablePickerCombobox.clearErrorBorder(retVarPicker.getCombo());
                        } else {
                            VariablePickerCombobox.setErrorBorder(
                                retVarPicker.getCombo(),
                                localResources.getString("MESSAGES.INVALID_VARIABLE_NAME.TEXT")
                            );
                        }
                    }
                }
        );

        // Add return-variable picker to panel
        c.insets = new Insets(0, 0, 0, 0);
        c.gridy += 1;

        JComboBox<String> combo = retVarPicker.getCombo();
        // Set combo box to only select, not allow editing
        combo.setEditable(false);
        // The shared combo listener is added only when the base view has created one.
        if (cobListener != null) {
            combo.addActionListener(cobListener);
        }
        // Request a refresh of the variable list when the dropdown opens
        combo.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Any failure, including a missing contribution, is swallowed so the dropdown
                // still opens with its current entries.
                try {
                    programNode.get().requestVariableListRefresh();
                } catch (Throwable ignored) {}
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {}
        });
        // Named with the cobReturnVar type that comboBoxAction dispatches on.
        combo.setName("cobReturnVar#0");
        // The prototype fixes the preferred width, so it does not change as names of other lengths
        // are loaded.
        combo.setPrototypeDisplayValue("xxxxxxxxxxxxxxx"); // for alignment
        pnlPanel.add(combo, c);

        return pnlPanel;
    }

    public void openGUI() {
    }

    /**
     * Shows a stored name without committing it again, then enables change handling; a null or
     * empty name leaves the picker as it is but still enables handling.
     */
    public void setReturnVariableInitial(String name) {
        this.suppressEvents = true;
        if (retVarPicker != null && name != null && name.length() > 0) {
            retVarPicker.setValue(name);
        }
        this.suppressEvents = false;
    }

    public void onReturnVarCommitted(VariablePickerCombobox.OnChange cb) {
        this.commitReturnVar = cb;
    }

    /**
     * Load candidate variable names into the return variable combobox.
     * Merges provider results with the current selected value to avoid dropping it.
     */
    public void loadVariableCandidates(List<String> names) {
        // Does nothing until buildUI has created the picker.
        if (retVarPicker == null) return;
        JComboBox<String> combo = retVarPicker.getCombo();
        String current = null;
        try {
            Object sel = combo.getSelectedItem();
            if (sel != null) current = sel.toString();
        } catch (Throwable ignored) {}
        // For names [a, b] with c selected, the new model becomes [c, a, b] with c selected; with
        // a selected it stays [a, b] with a selected; null entries are dropped and duplicates are
        // kept as given.
        DefaultComboBoxModel<String> m = new DefaultComboBoxModel<String>();
        if (names != null) {
            for (String n : names) {
                if (n != null) m.addElement(n);
            }
        }
        // If provider didn't include the current selection, insert it at the top
        if (current != null && current.length() > 0 && m.getIndexOf(current) < 0) {
            m.insertElementAt(current, 0);
        }
        // Selects the previous value again, because the new model would otherwise leave its first
        // element selected. Done in the model, so no selection event stores it in the shown node.
        if (current != null && current.length() > 0) {
            m.setSelectedItem(current);
        }
        combo.setModel(m);
    }

    /**
     * Set the selected return variable (if present in the model). If not present, leave model unchanged
     * and only update the editor text so the value is visible.
     */
    public void setSelectedVariable(String name) {
        if (retVarPicker == null) return;
        // A null name is treated as empty, which matches no entry unless the model holds an empty
        // string.
        if (name == null) name = "";
        JComboBox<String> combo = retVarPicker.getCombo();
        ComboBoxModel<String> model = combo.getModel();
        boolean found = false;
        // Compares each entry with equals, so matching is exact and case-sensitive.
        for (int i = 0; i < model.getSize(); i++) {
            Object item = model.getElementAt(i);
            if (name.equals(item)) { found = true; break; }
        }
        if (found) {
            combo.setSelectedItem(name);
        } else {
            // Show in editor without modifying model
            if (combo.isEditable()) {
                combo.getEditor().setItem(name);
            }
        }
    }

    @Override
    public void comboBoxAction(JComboBox<String> cob, String elementType, int elementIdx, int selectedIndex, String selectedItem) {
        if (elementType.equals("cobAssignedPort")) {
            try {
                // The selected index itself is stored as the port, so the order of the port list
                // defines the stored value.
                programNode.get().setAssignedPort(DATA_MODEL_IDENTIFIER, selectedIndex);
            } catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set selected port in data model");
            }
        } else if (elementType.equals("cobReturnVar")) {
            // Validate on commit
            try {
                String name = selectedItem;
                // Trimmed before validation, so " pos " is stored as pos; a null or invalid name
                // is only logged, and the stored value stays as it was.
                if (name != null) name = name.trim();
                if (name != null && name.matches("^((_)*([a-zA-Z\\d_]){1,})(\\[(([a-zA-Z_]\\w*)|\\d)\\]){0,1}$")) {
                    programNode.get().setReturnVariableName(DATA_MODEL_IDENTIFIER, name);
                } else {
                    // Invalid name; only logged
                    GriplinkLog.println("Invalid variable name selected: " + name);
                }
            } catch (Exception exc) {
                // Errors from the data model write are logged and not rethrown, so the UI event
                // still completes.
                GriplinkLog.logException(exc, "Failed to set return variable in data model");
            }
        } else {
            GriplinkLog.println(String.format("Get Position View ComboBox Action: Invalid type '%s'", elementType));
        }
    }

    @Override
    public void textfieldClickedAction(JTextField tef, String elementType, int elementIdx) {
        if (elementType.equals("tefReturnVariableName")) {
            // Opens the on-screen keyboard prefilled with the field's text; the callback from the
            // contribution handles the entered value.
            KeyboardTextInput keyboardInput = programNode.get().keyboardInitText(tef.getText());
            keyboardInput.show(tef, programNode.get().keyboardICbTextfieldString(tef));
        } else {
            GriplinkLog.println(String.format("Get Position View Textfield Clicked Action: Invalid type '%s'", elementType));
        }
    }

}
