package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.VariablePickerCombobox;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.common.WRLabelHeader;
import com.torrelin.griplink.impl.common.vars.providers.ProgramScopeVaribaleProvider;
import com.torrelin.griplink.impl.program.api.PortOption;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedView;
import com.torrelin.griplink.impl.style.Style;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Api - GripLink Get Device State Program Node - View
 */
public class GriplinkProgramNodeDevstateView
extends GriplinkProgramNodeCmdExtendedView
implements SwingProgramNodeView<GriplinkProgramNodeDevstateContribution> {

	private ContributionProvider<GriplinkProgramNodeDevstateContribution>  programNode;

	/** GUI components */
	// Explanation panel
	public WRLabel wrlCurrentDevstate;
	// Parameter panel
	// Wait-for-state (WSTR)
	public JCheckBox chbMWaitforState;
	private VariablePickerCombobox retVarPicker;
	private VariablePickerCombobox.OnChange commitReturnVar;
	/**
	 * While this is true, ReturnVariableChangeHandler drops every change. onReturnVarCommitted
	 * resets it, once the view has a callback to commit to.
	 */
	private boolean suppressEvents = true;

	/** Data model identifier (each node needs a unique identifier)*/
	private static final String DATA_MODEL_IDENTIFIER = "getdevstate";

	/**
	 * Constructor
	 * 
	 * @param style - GripLink style manager
	 */
	public GriplinkProgramNodeDevstateView( Style style ) {
		super( style );
	}

	/**
	 * Initializes the sub panels and ensures that they are added in the right order to the main frame.
	 * This method is invoked by the framework, when the creation of a program node is initiated by the
	 * corresponding service (@link GriplinkProgramNodeDevstateService).
	 * 
	 * @param panelMainFrame 
	 * @param programNode - api wrapper
	 */
	@Override
	public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeDevstateContribution> programNode) {
		// Setup node reference
		this.programNode = programNode;

		buildCmdExtendedUI(
				panelMainFrame
				,"pnlGetDevstate"
				,true
				);
	}

	/**
	 * Gets UI text element content from resource bundle and feeds it to panel.
	 */
	@Override
	public void initExplanationPanel() {
		JPanel pnlExplanation = new JPanel();
		pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));

		pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>",localResources.getString("NODE.GETDEVSTATE.EXPLANATION.TEXT"))));

		// Inserted at index 0 so the explanation always comes first, whatever panels were added
		// before this call.
		subPanels.add(0,pnlExplanation);
	}

	/**
	 * Sets up the parameter selection panel: port (table) and return variable name. 
	 */
	@Override
	protected void initParamsSelectionPanel() {
		// Zero rows lets the grid grow as needed with two fixed columns, so the port panel and the
		// return-variable panel sit side by side.
		GridLayout grlGridLayout =  new GridLayout(0,2);

		JPanel pnlPortSelection = initPortSelectionPanel();
		JPanel pnlRetVariableSelection = initRetVariableSelectionPanel();

		// Parameter selection panel (collects parameter selection panels)
		JPanel pnlParamsSelection = new JPanel();

		grlGridLayout.setVgap(5);
		grlGridLayout.setHgap(10);

		pnlParamsSelection.setLayout(grlGridLayout);
		pnlParamsSelection.add(pnlPortSelection);
		pnlParamsSelection.add(pnlRetVariableSelection);
		subPanels.add(pnlParamsSelection);
	}

	/**
	 * Initialize the wait-for-state checkbox
	 */
	@Override
	protected void initWstrCheckboxPanel() {
		GridBagConstraints c;
		
		JPanel pnlWstrStateCheckbox = new JPanel(new GridBagLayout());
		// Add title to panel (GridBagLayout is used for positioning)
		c = new GridBagConstraints();
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,0,10,0);
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		pnlWstrStateCheckbox.add(
				new WRLabelHeader(localResources.getString("NODE.CMD_MULTI.LABELS.MWAITFOR_SELECTION.TEXT")
						, style.getHeaderFontSize(1))
				,c);

		c.insets = new Insets(0,0,0,0);
		c.gridy++;
		chbMWaitforState = new JCheckBox(String.format("%s",localResources.getString("CHECKBOX.MWAITFOR_STATE.TEXT")));
		// The part before '#' is the type that checkBoxAction tests for, so renaming one means
		// renaming the other.
		chbMWaitforState.setName(String.format("%s#0", "chbMWaitforState"));
		chbMWaitforState.addActionListener(chbListener);
		pnlWstrStateCheckbox.add(chbMWaitforState, c);

		subPanels.add(pnlWstrStateCheckbox);
	}

	/**
	 * Sets up the return variable selection panel.
	 * 
	 * @return the return variable selection panel
	 */
	private JPanel initRetVariableSelectionPanel() {
		GridBagConstraints c = new GridBagConstraints();
		JPanel pnlPanel = new JPanel();
		pnlPanel.setLayout(new GridBagLayout());

        // The candidate list is read once here when the UI is built. Later updates arrive through
        // loadVariableCandidates.
        List<String> defaults = new ProgramScopeVaribaleProvider().listVariableNames();
        retVarPicker = new VariablePickerCombobox(
        		localResources.getString("EXPRESSIONS.RETURN_VARIABLE_NAME")
        		, ""
        		, defaults, new ReturnVariableChangeHandler());

		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,0,10,0);
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		pnlPanel.add(
			new WRLabelHeader(
					localResources.getString("EXPRESSIONS.RETURN_VARIABLE_NAME")
					, style.getHeaderFontSize(1))
					,c);
		
		c.insets = new Insets(0,0,0,0);
		c.gridy++;

		JComboBox<String> combo = retVarPicker.getCombo();
		// Not editable, so a value can only come from the listed candidates, never from free
		// typing.
		combo.setEditable(false);

		// cobListener may not be set yet, and adding a null listener is skipped.
		if (cobListener != null) combo.addActionListener(cobListener);
		// Each time the list opens, the node is asked to refresh the variable candidates.
		combo.addPopupMenuListener(new VariableListPopupHandler());

		// The type "cobReturnVar" must match the branch in comboBoxAction.
		combo.setName(String.format("%s#%d", "cobReturnVar", 0));
		// The prototype fixes the width at 15 characters, so the combo does not resize to its
		// longest item.
		combo.setPrototypeDisplayValue("xxxxxxxxxxxxxxx");
		pnlPanel.add(combo, c);
		return pnlPanel;
	}

	public void setReturnVariable(String name) {
	    // A null name is shown as an empty selection. The suppressed setter is used for values
	    // coming from the model.
	    if (retVarPicker != null) retVarPicker.setValueSuppressed(name != null ? name : "");
	}

	/**
	 * May stay null; ReturnVariableChangeHandler checks for it before calling.
	 */
	public void onReturnVarCommitted(VariablePickerCombobox.OnChange cb) {
	    this.commitReturnVar = cb;
	    this.suppressEvents = false;
	}

	public void loadVariableCandidates(List<String> names) {
	    if (retVarPicker != null) {
	        retVarPicker.updateOptions(names);
	    }
	}

	public void openGUI() {
		// Do nothing
	}

	/*
	 * (non-Javadoc)
	 * Implements the {@link SwingProgramNodeView} interface, 
	 * all other actions are handled by the {@link GriplinkProgramNodeCmdExtendedView} and it's parent.
	 * @see com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedView#checkBoxAction(javax.swing.JCheckBox, java.lang.String, int, boolean)
	 */
	@Override
	public void checkBoxAction(JCheckBox chb,String elementType, int elementIdx, boolean isEnabled){
		if ( elementType.equals("chbMWaitforState") ) {
			try {
				programNode.get().setWstrEnabled(DATA_MODEL_IDENTIFIER, isEnabled);
			} catch (Exception exc) {
				GriplinkLog.logException(exc, "Failed to set WSTR state in data model");
			}
		} else {
			GriplinkLog.error(String.format("[Devstate][View] CheckBox Action: "
					+ "Invalid type '%s'",elementType));
		}
	}

	/*
	 * (non-Javadoc)
	 * Implements the {@link SwingProgramNodeView} interface, 
	 * all other actions are handled by the {@link GriplinkProgramNodeCmdExtendedView} and it's parent.
	 * @see com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedView#comboBoxAction(javax.swing.JComboBox, java.lang.String, int, int, java.lang.String)
	 */
	@Override
	public void comboBoxAction(JComboBox<String> cob, String elementType, int elementIdx, int selectedIndex, String selectedItem) {
		if (elementType.equals("cobAssignedPort")) {
			try {
				// Reads cobAssignedPort, not the cob argument. Only PortOption items carry a port
				// id; any other item leaves the model unchanged.
				Object selected = cobAssignedPort.getSelectedItem();
				if (selected instanceof PortOption) {
					PortOption port = (PortOption) selected;
					programNode.get().setAssignedPort(DATA_MODEL_IDENTIFIER, port.getPortId());
				}
			} catch (Exception exc){
				GriplinkLog.logException(exc, "Failed to set selected port in data model");
			}
		} else if (elementType.equals("cobReturnVar")){
			try {
				// Trimmed before validation, e.g. " state[2] " becomes "state[2]".
				String name = selectedItem != null ? selectedItem.trim() : selectedItem;
				// Accepts letters, digits and underscores, plus at most one bracket index that is
				// a single digit or an identifier. "arr[3]" and "arr[i]" pass; "arr[12]" and "a-b"
				// are rejected and only logged.
				if (name != null && name.matches("^((_)*([a-zA-Z\\d_]){1,})(\\[(([a-zA-Z_]\\w*)|\\d)\\]){0,1}$")) {
					programNode.get().setReturnVariableName(DATA_MODEL_IDENTIFIER, name);
				} else {
					GriplinkLog.error("[Devstate][View] Invalid variable name selected: " + name);
				}
			} catch (Exception exc){
				GriplinkLog.logException(exc, "Failed to set return variable in data model");
			}
		} else {
			GriplinkLog.error(String.format("[Devstate][View] Get Device State View ComboBox Action: "
					+ "Invalid type '%s'",elementType));
		}
	}

	@Override
	public void textfieldClickedAction(JTextField tef, String elementType,
			int elementIdx) {
		if (elementType.equals("tefReturnVariableName")){
			// The keyboard opens pre-filled with the field's current text.
			KeyboardTextInput keyboardInput = programNode.get().keyboardInitText(tef.getText());
			keyboardInput.show(
					tef
					,programNode.get().keyboardICbTextfieldString(tef));
		} else {
			GriplinkLog.error(String.format("[Devstate][View] Get Device State View Textfield Clicked Action: "
					+ "Invalid type '%s'",elementType));
		}
	}

    private class ReturnVariableChangeHandler implements VariablePickerCombobox.OnChange {
        @Override public void onChange(String v) {
            if (suppressEvents) return;
            // Same pattern as in comboBoxAction; keep both in sync or a name could be accepted in
            // one path and rejected in the other.
            if (v != null && v.matches("^((_)*([a-zA-Z\\d_]){1,})(\\[(([a-zA-Z_]\\w*)|\\d)\\]){0,1}$")) {
                if (commitReturnVar != null) {
                    commitReturnVar.onChange(v);
                }
                // The error border is cleared only after a valid name. An invalid one keeps the
                // border and shows the localized message.
                VariablePickerCombobox.clearErrorBorder(retVarPicker.getCombo());
            } else {
                VariablePickerCombobox.setErrorBorder(retVarPicker.getCombo(),
                        localResources.getString("MESSAGES.INVALID_VARIABLE_NAME.TEXT"));
            }
        }
    }

    private class VariableListPopupHandler implements javax.swing.event.PopupMenuListener {
        @Override public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
            // Any failure is swallowed so that a failed refresh never stops the popup from
            // opening.
            try { programNode.get().requestVariableListRefresh(); } catch (Throwable ignored) {}
        }
        @Override public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {}
        @Override public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {}
    }
}
