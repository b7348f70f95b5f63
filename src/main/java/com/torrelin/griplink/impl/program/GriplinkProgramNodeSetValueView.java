/*
 * Builds the Swing editor for a node that writes a number to a chosen value index on a chosen
 * port, and routes widget events into the contribution's data model. buildUI stores the
 * contribution provider before handing panel construction to the inherited builder, and every
 * handler below calls programNode.get(), so buildUI has to run first. Choosing a port stores it
 * and starts a value load through ValueDirectory. The load's callback replaces the value-index
 * list only if that port is still selected. Clicking the value field opens a double keypad whose
 * result goes to the contribution's callback.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.common.WRLabelHeader;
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

public class GriplinkProgramNodeSetValueView extends GriplinkProgramNodeCmdExtendedView
	implements SwingProgramNodeView<GriplinkProgramNodeSetValueContribution> {

	/**
	 * Starts with the eight placeholder indexes 0..7, then is replaced by updateValueCombobox with
	 * the list loaded for the selected port.
	 */
	public JComboBox<ValueOption> cobValueIndex;
	public WRLabel wrlAvailableValues;
	/**
	 * Used only to seed the combobox; updateValueCombobox changes the combobox items directly and
	 * leaves this list as it was.
	 */
	protected ArrayList<ValueOption> alValueIndex = new ArrayList<ValueOption>();
	public JTextField tefSetvalue;

	/**
	 * Assigned in buildUI; each handler dereferences it, so events arriving before buildUI would
	 * fail.
	 */
	private ContributionProvider<GriplinkProgramNodeSetValueContribution> programNode;
	
	/**
	 * Prefix passed to every contribution setter here, so this node's model keys live under
	 * "setvalue".
	 */
	private static final String DATA_MODEL_IDENTIFIER = "setvalue";

	public GriplinkProgramNodeSetValueView(Style style) {
		super(style);
	}

	@Override
	public void buildUI(JPanel panelMainFrame,
			ContributionProvider<GriplinkProgramNodeSetValueContribution> programNode) {
		this.programNode = programNode;
		// The provider is stored before this call so that any handler reached while the panel is
		// built already finds it set.
		buildCmdExtendedUI(panelMainFrame, "pnlSetValue", false);
	}
	
	/**
	 * GridLayout(0,2) derives the row count from the component count: three panels give two rows,
	 * with port and value index in row one and the value input alone in row two's left cell.
	 */
	protected void initParamsSelectionPanel() {
		GridLayout grlGridLayout = new GridLayout(0,2);
		
		JPanel pnlPortSelection = initPortSelectionPanel();
		JPanel pnlValueIndexSelection = initValueIndexSelectionPanel();
		JPanel pnlValueInput = initValueInputPanel();
		
		JPanel pnlParamsSelection = new JPanel();
		grlGridLayout.setVgap(5);
		grlGridLayout.setHgap(10);
		pnlParamsSelection.setLayout(grlGridLayout);
		pnlParamsSelection.add(pnlPortSelection);
		pnlParamsSelection.add(pnlValueIndexSelection);
		pnlParamsSelection.add(pnlValueInput);
		// Appended at the end, while initExplanationPanel inserts at index 0, so the explanation
		// stays ahead of this panel whichever runs first.
		this.subPanels.add(pnlParamsSelection);
	}

	@Override
	public void initExplanationPanel() {

		JPanel pnlExplanation = new JPanel();
		pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
			
		// The localized text is wrapped in html/p tags so Swing renders it as HTML rather than as
		// a single plain-text line.
		pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>", this.localResources.getString("NODE.SETVALUE.EXPLANATION.TEXT"))));
		pnlExplanation.add(Box.createRigidArea(new Dimension(0,10)));
		pnlExplanation.add(new WRLabel(String.format("<html><p style=\"color: blue;\"><i>%s</i></p></html>", this.localResources.getString("NODE.SETVALUE.LABELS.VALUES_NOTES.TEXT"))));
		this.subPanels.add(0, pnlExplanation);
	}

	protected JPanel initValueIndexSelectionPanel(){
		GridBagConstraints c = new GridBagConstraints();
		JPanel pnlPanel = new JPanel();

		pnlPanel.setLayout(new GridBagLayout());

		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,0,10,0);
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;
		pnlPanel.add(new WRLabelHeader(this.localResources.getString("NODE.SETVALUE.LABELS.VALUE_INDEX_SELECTION.TEXT"), style.getHeaderFontSize(1)),c);
		// Eight placeholder options are created, the same count later passed to
		// loadValuesWithFallback.
		for (int idx = 0; idx < 8; idx++) {
			this.alValueIndex.add(new ValueOption(idx));
		}
		this.cobValueIndex = new JComboBox<ValueOption>(this.alValueIndex.toArray(new ValueOption[this.alValueIndex.size()]));
		// The name uses the "type#index" form, and comboBoxAction matches the type part
		// "cobValueIndex", so the two strings must stay in step.
		this.cobValueIndex.setName(String.format("cobValueIndex#%d", 0));
		this.cobValueIndex.addActionListener(this.cobListener);
		c.insets = new Insets(0,0,0,0);
		c.gridy++;
		pnlPanel.add(this.cobValueIndex, c);
		return pnlPanel;
	}
	
	private JPanel initValueInputPanel(){
		GridBagConstraints c = new GridBagConstraints();
		JPanel pnlPanel = new JPanel();

		pnlPanel.setLayout(new GridBagLayout());

		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,0,10,0);
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;
		pnlPanel.add(new WRLabelHeader(this.localResources.getString("EXPRESSIONS.SETVALUE"), style.getHeaderFontSize(1)),c);
		this.tefSetvalue = new JTextField();
		// Named "tefSetvalue#0" to match the "tefSetvalue" element type that
		// textfieldClickedAction checks.
		this.tefSetvalue.setName("tefSetvalue#0");
		// A mouse listener is used so that a click on the field opens the keypad; the field is not
		// typed into directly.
		this.tefSetvalue.addMouseListener(this.tefListener);
		c.insets = new Insets(0,0,0,0);
		c.gridy++;
		pnlPanel.add(this.tefSetvalue, c);
		return pnlPanel;
	}

	public void openGUI() {
		// Intentionally left empty
	}

	@Override
	public void comboBoxAction(JComboBox<String> cob, String elementType, int elementIdx, int selectedIndex, String selectedItem) {
		if (elementType.equals("cobAssignedPort")) {
			try {
				Object selected = this.cobAssignedPort.getSelectedItem();
				// The instanceof check also rejects a null selection, such as an empty combobox.
				if (selected instanceof PortOption) {
					PortOption port = (PortOption) selected;
					this.programNode.get().setAssignedPort(DATA_MODEL_IDENTIFIER, port.getPortId());
					// The value list is reloaded only after the port has been stored in the model.
					loadValuesForSelectedPort(port.getPortId());
				}
			} catch (Exception exc) {
				GriplinkLog.logException(exc, "Failed to set selected port in data model");
			}
		} else if (elementType.equals("cobValueIndex")) {
			try {
				Object selected = this.cobValueIndex.getSelectedItem();
				if (selected instanceof ValueOption) {
					ValueOption valueOption = (ValueOption) selected;
					this.programNode.get().setValueIndexValue(DATA_MODEL_IDENTIFIER, valueOption.getValueIndex());
				}
			} catch (Exception exc) {
				GriplinkLog.logException(exc, "Failed to set selected value index in data model");
			}
		} else {
			GriplinkLog.error("[SETVALUE][VIEW] Handler validation failed: Invalid element type '" + elementType + "'");
		}
	}
	
	private void loadValuesForSelectedPort(int portId) {
		// Get daemon address from program node
		String daemonAddress = this.programNode.get().getDaemonAddress();
		
		// Without a daemon address nothing is loaded, and the combobox keeps its previous items.
		if (daemonAddress == null || daemonAddress.isEmpty()) {
			GriplinkLog.debug("[SETVALUE][VIEW] Cannot load values: daemon address not available");
			return;
		}
		
		// Use centralized value loading utility with fallback
		ValueDirectory.loadValuesWithFallback(daemonAddress, portId, 8, new ValueDirectory.ValueLoadCallback() {
			@Override
			public void onValuesLoaded(List<ValueOption> values) {
				// Stale results are dropped. If the user picks port 1 and then port 2, a list for
				// port 1 that arrives later fails this check and does not overwrite port 2's list.
				if (isSelectedPort(portId)) {
					updateValueCombobox(values);
				}
			}
		});
	}
	
	/**
	 * Replaces the value list but keeps the selected value index when the new list contains it,
	 * otherwise selects the first item. Example: index 3 selected, new list 0..5 keeps 3; new list
	 * 0..1 selects 0 and stores it. The listener is detached while items change, so repopulating
	 * writes to the data model only the first item that replaces a lost selection.
	 */
	private void updateValueCombobox(List<ValueOption> newValues) {
		// Guard: Don't update if values are empty/null (error case)
		if (newValues == null || newValues.isEmpty()) {
			GriplinkLog.debug("[SETVALUE][VIEW] Skipping update - no values provided");
			return;
		}
		
		// Preserve current selection
		int currentValueIndex = -1;
		// The selection is captured before removeAllItems, which would otherwise lose it.
		Object currentSelection = this.cobValueIndex.getSelectedItem();
		if (currentSelection instanceof ValueOption) {
			currentValueIndex = ((ValueOption) currentSelection).getValueIndex();
		}
		
		GriplinkLog.debug("[SETVALUE][VIEW] Updating value combobox: " + newValues.size() + " values");
		
		// Temporarily remove listener to avoid triggering during repopulation
		if (this.cobListener != null) {
			this.cobValueIndex.removeActionListener(this.cobListener);
		}
		
		// Clear and repopulate combobox
		this.cobValueIndex.removeAllItems();
		for (ValueOption option : newValues) {
			this.cobValueIndex.addItem(option);
		}
		
		// Restore previous selection if still valid
		if (currentValueIndex >= 0) {
			// Matches by value index, not by position, because the new list may be shorter or
			// ordered differently. For example, a selected index 3 in the new list [0,2,3] is
			// found at position 2.
			for (int i = 0; i < this.cobValueIndex.getItemCount(); i++) {
				ValueOption option = this.cobValueIndex.getItemAt(i);
				if (option != null && option.getValueIndex() == currentValueIndex) {
					this.cobValueIndex.setSelectedIndex(i);
					GriplinkLog.debug("[SETVALUE][VIEW] Restored selection to value index " + currentValueIndex);
					// Re-add listener after restoring selection
					if (this.cobListener != null) {
						this.cobValueIndex.addActionListener(this.cobListener);
					}
					// Every exit after the listener was removed re-adds it first. Any new exit
					// must do the same, or user selections stop reaching the model.
					return;
				}
			}
		}
		
		// If previous selection not found, select first item
		if (this.cobValueIndex.getItemCount() > 0) {
			// Runs with the listener detached, so the data model is updated to this item here.
			this.cobValueIndex.setSelectedIndex(0);
			this.programNode.get().setValueIndexValue(DATA_MODEL_IDENTIFIER, this.cobValueIndex.getItemAt(0).getValueIndex());
			GriplinkLog.debug("[SETVALUE][VIEW] Selected first value (previous selection not found)");
		}
		
		// Always re-add listener at the end
		if (this.cobListener != null) {
			this.cobValueIndex.addActionListener(this.cobListener);
		}
	}

	@Override
	public void textfieldClickedAction(JTextField tef, String elementType, int elementIdx) {
		// The field's current text seeds the keypad. Text that does not parse, such as "", raises
		// NumberFormatException and the keypad starts at 0.0 instead.
		if (elementType.equals("tefSetvalue")) {			
			try {
				KeyboardNumberInput<Double> keyboardInput = this.programNode.get().keyboardInitDouble(Double.parseDouble(tef.getText()));
				// Whatever the user enters is handled by the callback that
				// keyboardICbTextfieldDouble returns for this field.
				keyboardInput.show(tef, this.programNode.get().keyboardICbTextfieldDouble(tef));
			} catch (NumberFormatException e) {
	            GriplinkLog.warn("[SetValue] Invalid value: " + e.getMessage());
	            KeyboardNumberInput<Double> keyboardInput = this.programNode.get().keyboardInitDouble(0.0);
				keyboardInput.show(tef, this.programNode.get().keyboardICbTextfieldDouble(tef));
	        }
		} else {
			GriplinkLog.error("[SETVALUE][VIEW] Handler validation failed: Invalid element type '" + elementType + "'");
		}
	}
}
