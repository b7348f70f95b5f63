/*
 * Swing view for a program node that reads one value from a port: the user picks a port, a value
 * index and a return variable name, and each choice is written into the node's contribution under
 * the "value" key. Choosing a port asks ValueDirectory for that port's values and refills the
 * index combo, using a fixed list of eight when no daemon address is set. The return variable
 * combo is filled from program variables and refreshed each time its popup opens. Edits from the
 * picker are ignored until setReturnVariableInitial has run once.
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
import com.torrelin.griplink.impl.program.api.PortOption;
import com.torrelin.griplink.impl.program.api.ValueDirectory;
import com.torrelin.griplink.impl.program.api.ValueOption;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedView;
import com.torrelin.griplink.impl.style.Style;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * View for Get Value Program Node (Port-Based)
 * 
 * This view provides the GUI for selecting:
 * - Assigned Port (port reference)
 * - Value Index (which value to read)
 * - Return Variable Name
 */
public class GriplinkProgramNodeValueView extends GriplinkProgramNodeCmdExtendedView implements SwingProgramNodeView<GriplinkProgramNodeValueContribution> {

	/**
	 * Starts with eight default options (indexes 0 to 7) and is refilled by updateValueCombobox
	 * once a port's values are loaded.
	 */
	public JComboBox<ValueOption> cobValueIndex;
	public WRLabel wrlAvailableValues;
	private ContributionProvider<GriplinkProgramNodeValueContribution> programNode;
	/**
	 * Kept in step with cobValueIndex's items; both are cleared and refilled together.
	 */
	protected ArrayList<ValueOption> alValueIndex = new ArrayList<ValueOption>();

	/**
	 * Key passed with every setter call on the contribution, so this view's settings are stored
	 * under "value".
	 */
	private static final String DATA_MODEL_IDENTIFIER = "value";
	private VariablePickerCombobox retVarPicker;
	/**
	 * Callback set through onReturnVarCommitted; it only receives names that pass the
	 * variable-name pattern.
	 */
	private VariablePickerCombobox.OnChange commitReturnVar;
	/**
	 * Starts true, so picker changes made before setReturnVariableInitial runs are neither
	 * validated nor committed.
	 */
	private boolean suppressEvents = true;

	public GriplinkProgramNodeValueView(Style style) {
		super(style);
	}
	
	/**
	 * The provider must be stored before the base UI is built, because listeners added during the
	 * build call programNode.get().
	 */
	public void buildUI(JPanel panelMainFrameIn, ContributionProvider<GriplinkProgramNodeValueContribution> provider) {
		this.programNode = provider;
		buildCmdExtendedUI(panelMainFrameIn, "pnlValue", false);
	}

	@Override
	protected void initParamsSelectionPanel() {
		// Initialize the layout for both panels
		GridLayout grlGridLayout = new GridLayout(0, 2); // use 2 columns
		JPanel pnlPortSelection;
		JPanel pnlValueIndexSelection;
		JPanel pnlRetVariableSelection;
		JPanel pnlParamsSelection = new JPanel();
		
		pnlPortSelection = initPortSelectionPanel();
		pnlValueIndexSelection = initValueIndexSelectionPanel();
		pnlRetVariableSelection = initRetVariableSelectionPanel();
		
		grlGridLayout.setVgap(5); // sets the vertical gap
		grlGridLayout.setHgap(10); // sets the horizontal gap
		pnlParamsSelection.setLayout(grlGridLayout);
		pnlParamsSelection.add(pnlPortSelection);
		pnlParamsSelection.add(pnlValueIndexSelection);				
		pnlParamsSelection.add(pnlRetVariableSelection);
				
		// Add the panel to the parent panel
		subPanels.add(pnlParamsSelection);				
	}
	
	// Add a common explanatory text before the other panels
	@Override
	public void initExplanationPanel() {
		JPanel pnlExplanation;
		pnlExplanation = new JPanel();						
		pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
		pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>", localResources.getString("NODE.VALUE.EXPLANATION.TEXT"))));
		pnlExplanation.add(Box.createRigidArea(new Dimension(0, 10)));
		pnlExplanation.add(new WRLabel(String.format("<html><p style=\"color: blue;\"><i>%s</i></p></html>", localResources.getString("NODE.VALUE.LABELS.VALUES_NOTES.TEXT"))));
		
		// Add the panel to the parent panel
		subPanels.add(0, pnlExplanation);
	}
	
	protected JPanel initValueIndexSelectionPanel() {
		GridBagConstraints c = new GridBagConstraints();
		JPanel pnlPanel;
		
		pnlPanel = new JPanel();
		pnlPanel.setLayout(new GridBagLayout());
		c.fill = GridBagConstraints.HORIZONTAL;											
		c.insets = new Insets(0, 0, 10, 0);
		c.weightx = 1;

        // Header
        c.gridx = 0;
		c.gridy = 0;  
        pnlPanel.add(new WRLabelHeader(localResources.getString("NODE.VALUE.LABELS.VALUE_INDEX_SELECTION.TEXT"), style.getHeaderFontSize(1)), c);						
		// Value Index
		for (int idx = 0; idx < 8; idx++) {
			alValueIndex.add(new ValueOption(idx));
		}
		cobValueIndex = new JComboBox<ValueOption>(alValueIndex.toArray(new ValueOption[alValueIndex.size()]));
		// The "#0" suffix follows the name-plus-id pattern the other combos use; comboBoxAction
		// matches on the "cobValueIndex" type.
		cobValueIndex.setName(String.format("cobValueIndex#%d", 0));
		cobValueIndex.addActionListener(cobListener);
		c.insets = new Insets(0, 0, 0, 0); 
		c.gridy++;
		pnlPanel.add(cobValueIndex, c);
		
		return pnlPanel;
	}
	
	private JPanel initRetVariableSelectionPanel() {
		JPanel pnlPanel;
		GridBagConstraints c = new GridBagConstraints();

		pnlPanel = new JPanel();
		pnlPanel.setLayout(new GridBagLayout());
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 10, 0);
		c.weightx = 1;

		// Header
		c.gridx = 0; 
		c.gridy = 0;
		pnlPanel.add(new WRLabelHeader(localResources.getString("EXPRESSIONS.RETURN_VARIABLE_NAME"), style.getHeaderFontSize(1)), c);

		

		// Build a combo with variable picker
		java.util.List<String> defaults = new ProgramScopeVaribaleProvider().listVariableNames();
		// Starts with an empty value; the stored name arrives later through
		// setReturnVariableInitial.
		retVarPicker = new VariablePickerCombobox(localResources.getString("EXPRESSIONS.RETURN_VARIABLE_NAME"), "", defaults, new VariablePickerCombobox.OnChange() {
			@Override
			public void onChange(String value) {
				if (suppressEvents) return;
				// Accepts optional leading underscores, then letters, digits or underscores, then
				// at most one bracket holding an identifier or a single digit. For example
				// "grip_val" and "arr[i]" pass, but "arr[12]" and "my var" fail.
				if (value != null && value.matches("^((_)*([a-zA-Z\\d_]){1,})(\\[(([a-zA-Z_]\\w*)|\\d)\\]){0,1}$")) {
					if (commitReturnVar != null) commitReturnVar.onChange(value);
					VariablePickerCombobox.clearErrorBorder(retVarPicker.getCombo());
				} else {
					VariablePickerCombobox.setErrorBorder(retVarPicker.getCombo(), localResources.getString("MESSAGES.INVALID_VARIABLE_NAME.TEXT"));
				}
			}
		});

		c.insets = new Insets(0, 0, 0, 0);
		c.gridy++;
		JComboBox<String> combo = retVarPicker.getCombo();
		// Not editable, so names can only come from the listed candidates, and setSelectedVariable
		// never reaches its editor branch.
		combo.setEditable(false);
		if (cobListener != null) {            
			combo.addActionListener(cobListener);
		}
		combo.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
				try {
					// Asks the node to reload variables before the list opens; any failure is
					// swallowed so the popup still shows.
					programNode.get().requestVariableListRefresh();
				} catch (Throwable ignored) {}
			}
			@Override
			public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) { }
			@Override
			public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) { }
		});
		combo.setName(String.format("cobReturnVar#%d", 0));
		// Sizes the combo to about fifteen characters, whatever the candidate names are.
		combo.setPrototypeDisplayValue("xxxxxxxxxxxxxxx");
		pnlPanel.add(combo, c);

		return pnlPanel;
	}
	
	public void openGUI() {
	}
	
	/**
	 * Load values from daemon for the selected port
	 */
	private void loadValuesForSelectedPort(int portId) {
		// The port id comes from the port combo, and the options that come back replace the value
		// index list.
		GriplinkLog.debug("[GETVALUE][VIEW] Loading values for port " + portId);
		
		// Get IP address from contribution
		String ipAddress = null;
		try {
			ipAddress = programNode.get().getDaemonAddress();
		} catch (Exception e) {
			GriplinkLog.error("[GETVALUE][VIEW] Failed to get IP address: " + e.getMessage());
		}
		
		if (ipAddress != null && !ipAddress.isEmpty()) {
			// Eight is the number of values asked for; the callback may run after the user has
			// picked another port, so isSelectedPort discards results for a port that is no longer
			// selected.
			ValueDirectory.loadValuesWithFallback(ipAddress, portId, 8, new ValueDirectory.ValueLoadCallback() {
				@Override
				public void onValuesLoaded(List<ValueOption> values) {
					GriplinkLog.debug("[GETVALUE][VIEW] Values loaded: " + values.size() + " items");
					if (isSelectedPort(portId)) {
						updateValueCombobox(values);
					}
				}
			});
		} else {
			GriplinkLog.debug("[GETVALUE][VIEW] No IP address configured, using simple fallback");
			// With no address there is nothing to query, so the list is rebuilt from eight plain
			// options.
			updateValueCombobox(ValueDirectory.getSimpleValues(8));
		}
	}
	
	/**
	 * Update the value combobox with loaded values
	 */
	public void updateValueCombobox(List<ValueOption> values) {
		// A null or empty list leaves the current options and selection untouched.
		if (values != null && !values.isEmpty()) {
			// Save current selection before clearing
			int currentValueIndex = -1;
			Object selected = cobValueIndex.getSelectedItem();
			if (selected instanceof ValueOption) {
				// The previous option's value index is later used as a list position. For example,
				// index 5 with eight new options reselects position 5, but with three new options
				// it falls back to position 0.
				currentValueIndex = ((ValueOption) selected).getValueIndex();
			}
			
			GriplinkLog.debug("[GETVALUE][VIEW] Updating value combobox: " + values.size() + " values, current index=" + currentValueIndex);
			
			// Remove listener temporarily to avoid triggering during update
			cobValueIndex.removeActionListener(cobListener);
			
			// Clear and repopulate
			alValueIndex.clear();
			cobValueIndex.removeAllItems();
			
			for (ValueOption valueOption : values) {
				alValueIndex.add(valueOption);
				cobValueIndex.addItem(valueOption);
				GriplinkLog.debug("[GETVALUE][VIEW] Added value: " + valueOption.toString());
			}
			
			// Restore selection if still valid
			if (currentValueIndex >= 0 && currentValueIndex < values.size()) {
				cobValueIndex.setSelectedIndex(currentValueIndex);
				GriplinkLog.debug("[GETVALUE][VIEW] Restored selection to index " + currentValueIndex);
			} else if (!values.isEmpty()) {
				cobValueIndex.setSelectedIndex(0); // Default to first item
				GriplinkLog.debug("[GETVALUE][VIEW] Selected index 0 (previous selection not available)");
			}
			
			// Re-add listener
			cobValueIndex.addActionListener(cobListener);
			
			GriplinkLog.debug("[GETVALUE][VIEW] Value combobox updated successfully");
		} else {
			GriplinkLog.debug("[GETVALUE][VIEW] Empty values list, keeping current");
		}
	}


	// === Variable Name helpers ===
	public void setReturnVariableInitial(String name) {
		// Events are suppressed while the stored name is pushed in, so loading a saved node does
		// not run validation or the commit callback. Events are left enabled afterwards.
		suppressEvents = true;
		// A null or empty name leaves the picker as it is.
		if (retVarPicker != null && name != null && name.length() > 0) {
			retVarPicker.setValue(name);
		}
		suppressEvents = false;
	}
    
	public void onReturnVarCommitted(VariablePickerCombobox.OnChange cb) {
		this.commitReturnVar = cb;
	}

	/** Load variable candidates into the combo; preserves current selection if present. */
	public void loadVariableCandidates(java.util.List<String> names) {
		if (retVarPicker == null) return;
		String current = null;
		try {
			Object sel = retVarPicker.getCombo().getSelectedItem();
			// Remembers the current selection so that a refreshed candidate list does not drop it.
			if (sel != null) current = sel.toString();
		} catch (Throwable ignored) {}

		javax.swing.DefaultComboBoxModel<String> m = new javax.swing.DefaultComboBoxModel<>();
		if (names != null) {
			for (String n : names) {
				if (n != null) m.addElement(n);
			}
		}
		if (current != null && current.length() > 0 && m.getIndexOf(current) < 0) {
			// A name that is no longer among the candidates is put at the top, so it stays visible
			// and selectable.
			m.insertElementAt(current, 0);
		}
		// Selected in the model, so no selection event stores it in the node shown now.
		if (current != null && current.length() > 0) {
			m.setSelectedItem(current);
		}
		retVarPicker.getCombo().setModel(m);
	}

	/** Set selection explicitly to match persisted value. */
	public void setSelectedVariable(String name) {
		if (retVarPicker == null) return;
		// Null is treated as the empty string, which only matches an empty entry in the model.
		if (name == null) name = "";
		javax.swing.ComboBoxModel<String> model = retVarPicker.getCombo().getModel();
		boolean found = false;
		for (int i = 0; i < model.getSize(); i++) {
			if (name.equals(model.getElementAt(i))) { found = true; break; }
		}
		// Only an exact match among the model entries is selected; otherwise, on this non-editable
		// combo, the selection stays as it is.
		if (found) {
			retVarPicker.getCombo().setSelectedItem(name);
		} else if (retVarPicker.getCombo().isEditable()) {
			retVarPicker.getCombo().getEditor().setItem(name);
		}
	}
	
	@Override
	public void comboBoxAction(JComboBox<String> cob, String strObjType, int iObjId, int selectedIdx, String selectedValue) {
		// Each branch handles one combo type: it reads that combo's current item, checks its type
		// or pattern, and stores it in the contribution. Exceptions are logged, not thrown, so a
		// failing write does not break the Swing event.
		if(strObjType.equals("cobAssignedPort")) {
			try {
				Object selected = cobAssignedPort.getSelectedItem();
				
				if (selected instanceof PortOption) {
					PortOption port = (PortOption) selected;
					// The port is stored before its values are loaded, so the model keeps the new
					// port even if loading fails.
					programNode.get().setAssignedPort(DATA_MODEL_IDENTIFIER, port.getPortId());
					
					// Load values for the selected port from daemon
					loadValuesForSelectedPort(port.getPortId());
				}
			} catch(Exception e) {
				GriplinkLog.logException(e, "Failed to set selected port in data model");
			}
		} else if(strObjType.equals("cobValueIndex")) {
			try {
				Object selected = cobValueIndex.getSelectedItem();
				
				if (selected instanceof ValueOption) {
					ValueOption valueOption = (ValueOption) selected;
					// Stores the option's own value index, not its position in the list.
					programNode.get().setValueIndexValue(DATA_MODEL_IDENTIFIER, valueOption.getValueIndex());
				}
			} catch(Exception e) {
				GriplinkLog.logException(e, "Failed to set selected value index in data model");
			}
		} else if(strObjType.equals("cobReturnVar")) {
			// Handle return variable selection
			try {
				String name = selectedValue;
				// Trimmed before the same pattern as the picker is applied, so names with
				// surrounding spaces are still accepted.
				if (name != null) name = name.trim();
				if (name != null && name.matches("^((_)*([a-zA-Z\\d_]){1,})(\\[(([a-zA-Z_]\\w*)|\\d)\\]){0,1}$")) {
					programNode.get().setReturnVariableName(DATA_MODEL_IDENTIFIER, name);
				} else {
					GriplinkLog.error("[GETVALUE][VIEW] Handler validation failed: Invalid variable name selected '" + name + "'");
				}
			} catch (Exception e) {
				GriplinkLog.logException(e, "Failed to set return variable in data model");
			}
		} else {
			GriplinkLog.error("[GETVALUE][VIEW] Handler validation failed: Invalid element type '" + strObjType + "'");
		}
	}
	
	@Override
	public void textfieldClickedAction(JTextField tef, String strObjType, int iObjId) {
		// The on-screen keyboard starts with the field's current text, and the contribution's
		// callback handles the confirmed input for this field.
		if(strObjType.equals("tefReturnVariableName")) {
		
			KeyboardTextInput keyboardInput = programNode.get().keyboardInitText(tef.getText());
			keyboardInput.show(tef, programNode.get().keyboardICbTextfieldString(tef));
		} else {
			// Any other field type is only logged; no keyboard is opened.
			GriplinkLog.error("[GETVALUE][VIEW] Handler validation failed: Invalid element type '" + strObjType + "'");
		}
	}
	
}
