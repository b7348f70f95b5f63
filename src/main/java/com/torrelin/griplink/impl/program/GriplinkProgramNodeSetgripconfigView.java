/*
 * Builds the Swing editor for a program node that sets a gripper configuration: a port and preset
 * choice, a tag field, a template choice and a table of eight numeric parameter fields. buildUI
 * keeps the contribution provider and leaves the layout to the inherited buildCmdExtendedUI, while
 * each init method adds its panel to the inherited subPanels list. Combo-box changes write the
 * port, preset or template into the data model under the "setgripconfig" namespace. A template
 * change also reloads the eight shown values through the contribution's conversion and relabels
 * the table through updateValueLabels. Clicks on text fields open an on-screen keyboard prefilled
 * from the field, with a callback supplied by the contribution.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.common.WRLabelHeader;
import com.torrelin.griplink.impl.program.api.PortOption;
import com.torrelin.griplink.impl.program.api.PresetOption;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedView;
import com.torrelin.griplink.impl.style.Style;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The {@link GriplinkProgramNodeSetgripconfigView} class implements the {@link GriplinkProgramNodeCmdExtendedView} for the "SETGRIPCFG" command.
 * The separation into contribution and view is prerequisite to have the callback in the respective part of the architecture.
 * The associated data model is used to store the values.
 * This methods implements all handler for the actions performed on the main panels at the same time the general handlers
 * @see GriplinkProgramNodeSetgripconfigService
 * @see GriplinkProgramNodeSetgripconfigContribution
 * @see GriplinkProgramNodeCmdExtendedView
 */
public class GriplinkProgramNodeSetgripconfigView extends GriplinkProgramNodeCmdExtendedView implements SwingProgramNodeView<GriplinkProgramNodeSetgripconfigContribution> {
	
	// Contribution provider that allows us to access a data model later
	private ContributionProvider<GriplinkProgramNodeSetgripconfigContribution> programNode;
	
	// Beschriftungen der Parameterwerte
	public ArrayList<WRLabel> alLblValueDescription = new ArrayList<WRLabel>();;
	
	// Eingabeelemente
	public JTextField tefTag;
	/**
	 * Index i of this list matches label i in alLblValueDescription and parameter index i in the
	 * data model, so both lists must hold the same eight entries that initGripvaluesettingsPanel
	 * creates.
	 */
	public ArrayList<JTextField> alTefParamValue = new ArrayList<JTextField>();;
	/**
	 * Its selected index is passed on unchanged as the template number, so the order of its items
	 * must follow the TEMPLATE_ constants.
	 */
	public JComboBox<String> cobAssignedTemplate;
	
	// Definition der Data-Model Namespaces
	private static final String DATA_MODEL_IDENTIFIER = "setgripconfig";
	
	// Templates
	public static final int TEMPLATE_GENERIC = 0;
	/**
	 * Template numbers equal combo-box indices, so 1 is the second entry added in
	 * initTemplateSelectionPanel. updateValueLabels treats 0 and any other unmatched value the
	 * same way and shows all eight generic fields.
	 */
	public static final int TEMPLATE_TORRELIN_IOL = 1;
	public static final int TEMPLATE_TORRELIN_WPG = 2;
	public static final int TEMPLATE_VACPICKER_GENERIC = 3;
	
	/**
	 * Konstruktor für diese Klasse
	 * @param style - Darstellungsstil der Oberflaeche
	 *
	 */
	public GriplinkProgramNodeSetgripconfigView(Style style) {
		super(style);
	}

	/**
	 * The provider is stored first because every handler below calls programNode.get(), so buildUI
	 * must run before any handler fires.
	 */
	@Override
	public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeSetgripconfigContribution> programNode) {
		// Set programNode
		this.programNode = programNode;
		// Erstelle / berechne die Oberflaeche
		buildCmdExtendedUI(panelMainFrame,"pnlSetgripconfig", false);
	}
	
	@Override
	public void initExplanationPanel() {
		JPanel pnlExplanation;
		pnlExplanation = new JPanel(); pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
		// Wrapping the translated text in an html paragraph lets the label break it over several
		// lines.
		pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>", localResources.getString("NODE.GRIPCFG.EXPLANATION.TEXT"))));
		pnlExplanation.add(Box.createRigidArea(new Dimension(0, 10)));
		// The notes follow a 10-pixel gap and are shown in blue italics.
		pnlExplanation.add(new WRLabel(String.format("<html><p style=\"color: blue;\"><i>%s</i></p></html>", localResources.getString("NODE.GRIPCFG.LABELS.SETGRIPCFG_NOTES.TEXT"))));
		// Inserting at index 0 puts the explanation ahead of every panel already in subPanels,
		// whatever order the init methods ran in.
		subPanels.add(0, pnlExplanation);
	}
	
	/**
	 * Initialisierung des Panels zur Definition des Konfigurations Konfigurationstags
	 * @return pnlPanel - das entsprechende Panel fuer diesen Bereich
	 */
	protected JPanel initTagSelectionPanel() {
		// Lokale Variablen
		GridBagConstraints c = new GridBagConstraints();
		JPanel pnlPanel;
		
		// Erstelle das Panel
		pnlPanel = new JPanel(); pnlPanel.setLayout(new GridBagLayout());
		
		// Set some default Values
		c.fill = GridBagConstraints.HORIZONTAL;
		// The header gets 10 pixels above and below, and the field row resets the insets to zero.
		c.insets = new Insets(10, 0, 10, 0);
		c.weightx = 1.0;
		
		// // First line
		c.gridx = 0; c.gridy = 0;
		pnlPanel.add(new WRLabelHeader(localResources.getString("EXPRESSIONS.PRESET_TAG"),  style.getHeaderFontSize(1)), c);
		
		// Second line
		c.insets = new Insets(0,  0,  0,  0);
		tefTag = new JTextField();
		// The part before '#' is the elementType "tefTag" that textfieldClickedAction compares
		// against, and the number after it is the element index.
		tefTag.setName("tefTag#0");
		// The shared listener reports clicks, which textfieldClickedAction answers by opening a
		// text keyboard.
		tefTag.addMouseListener(tefListener);
		// Incrementing gridy places the field in row 1, under the header in row 0.
		c.gridy++; pnlPanel.add(tefTag, c);
		
		return pnlPanel;
	}
	
	/**
	 * Initialisierung des Panels zur Definition des zugrundeliegenden Templates
	 * @return pnlPanel - das entsprechende Panel fuer diesen Bereich
	 */
	protected JPanel initTemplateSelectionPanel() {
		// Lokale Variablen
		ArrayList<String> alTemplates = new ArrayList<String>();
		GridBagConstraints c = new GridBagConstraints();
		JPanel pnlPanel;
		
		// Erstelle das Panel
		pnlPanel = new JPanel(); pnlPanel.setLayout(new GridBagLayout());
		
		// Set some default Values
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 0, 10, 0);
		c.weightx = 1.0;
		
		// // First line
		c.gridx = 0; c.gridy = 0;
		pnlPanel.add(new WRLabelHeader(localResources.getString("NODE.GRIPCFG.LABELS.TEMPLATE_SELECTION.TEXT"), style.getHeaderFontSize(1)), c);
		
		// Second line
		c.insets = new Insets(0,  0,  0,  0);
		// The four entries are added in the order of the TEMPLATE_ constants 0 to 3, which lets
		// comboBoxAction use selectedIndex directly as the template number.
		alTemplates.add(localResources.getString("NODE.GRIPCFG.LABELS.TEMPLATE_SELECTION.TEMPLATES.NO_TEMPLATE"));
		alTemplates.add(localResources.getString("NODE.GRIPCFG.LABELS.TEMPLATE_SELECTION.TEMPLATES.WEISS_ROBOTICS_IOL"));
		alTemplates.add(localResources.getString("NODE.GRIPCFG.LABELS.TEMPLATE_SELECTION.TEMPLATES.WEISS_ROBOTICS_WPG"));
		alTemplates.add(localResources.getString("NODE.GRIPCFG.LABELS.TEMPLATE_SELECTION.TEMPLATES.GENERIC_VACUUM_PICKER"));
		cobAssignedTemplate = new JComboBox<String>(alTemplates.toArray(new String[alTemplates.size()]));
		cobAssignedTemplate.setName(String.format("cobAssignedTemplate#%d", 0));
		// Selection changes reach comboBoxAction with the elementType "cobAssignedTemplate" taken
		// from the name set above.
		cobAssignedTemplate.addActionListener(cobListener);
		c.gridy++; pnlPanel.add(cobAssignedTemplate, c);
		
		return pnlPanel;
	}

	@Override
	protected void initParamsSelectionPanel() {
		// Lokale Variablen
		GridLayout grlGridLayout = new GridLayout(0, 2);
		// The port and preset panels come from inherited helpers, and the tag and template panels
		// come from this class.
		JPanel pnlPortSelection = initPortSelectionPanel();
		JPanel pnlPresetSelection = initPresetSelectionPanel();
		JPanel pnlTagSelection = initTagSelectionPanel();
		JPanel pnlTemplateSelection = initTemplateSelectionPanel();
		JPanel pnlParamsSelection = new JPanel();
		
		// Set Gridlayout
		grlGridLayout.setVgap(5);
		grlGridLayout.setHgap(10);
		
		// Erstelle das Panel
		pnlParamsSelection.setLayout(grlGridLayout);
		pnlParamsSelection.add(pnlPortSelection);
		pnlParamsSelection.add(pnlPresetSelection);
		pnlParamsSelection.add(pnlTagSelection);
		pnlParamsSelection.add(pnlTemplateSelection);
		// The value table is added after this grid because initGripvaluesettingsPanel runs only
		// once the grid is in subPanels.
		subPanels.add(pnlParamsSelection);
		
		// Initialisierung des Bereiches fuer die Parameterwerte
		initGripvaluesettingsPanel();
	}
	
	/**
	 * Initialisierung des Panels zur Eingabe der Parameterwerte
	 */
	private void initGripvaluesettingsPanel() {
		// Lokale Variablen
		EmptyBorder eb = new EmptyBorder(2, 2, 2, 2);
		// The compound border puts a one-pixel black line outside a two-pixel empty margin, giving
		// each cell a framed box.
		LineBorder lb = new LineBorder(Color.black, 1);
		GridBagConstraints c = new GridBagConstraints();
		JPanel pnlGripvaluesettingsTable = new JPanel();
		
		// Erstelle das Panel
		pnlGripvaluesettingsTable.setLayout(new GridBagLayout());
		
		// Set some default Values
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 10, 0);
		c.weightx = 1.0;
		
		// First line
		c.gridwidth = 4; c.gridx = 0; c.gridy = 0;
		// With a gridwidth of 4, the header spans all four value columns.
		pnlGripvaluesettingsTable.add(new WRLabelHeader(localResources.getString("EXPRESSIONS.PRESET_VALUES"),  style.getHeaderFontSize(1)), c);
		
		// // Main table part
		c.gridwidth = 1; c.weightx = 0.1; c.gridy++;
		// The count of 8 must match the loops in comboBoxAction and updateValueLabels, which index
		// these lists up to 7.
		for (int valueCnt = 0; valueCnt < 8; valueCnt++) {
			// First line
			WRLabel wrlLabel = new WRLabel(localResources.getString("EXPRESSIONS.UNKNOWN"));
			// The placeholder text stays until updateValueLabels relabels the cell for a template.
			wrlLabel.setName(String.format("lblValueDescription#%d", valueCnt));
			wrlLabel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
			alLblValueDescription.add(wrlLabel);
			c.insets = new Insets(0, 2, 0, 2);
			pnlGripvaluesettingsTable.add(wrlLabel, c);
			
			// Second line
			JTextField tefTextfield = new JTextField(String.format("%d", valueCnt));
			// Each field first shows its own index (field 3 shows "3") until a template change
			// overwrites the text with model values.
			tefTextfield.setName(String.format("tefParamValue#%d", valueCnt));
			tefTextfield.setBorder(BorderFactory.createCompoundBorder(lb, eb));
			tefTextfield.addMouseListener(tefListener);
			alTefParamValue.add(tefTextfield);
			// The field sits one row below its label, and a 10-pixel bottom gap separates it from
			// the next pair.
			c.gridy++; c.insets = new Insets(0, 2, 10, 2);
			pnlGripvaluesettingsTable.add(tefTextfield, c);
			
			// Increase coordinates
			if ((valueCnt + 1) % 4 == 0) {
				c.gridx = 0; c.gridy++;
			} else {
				c.gridx++; c.gridy--;
			}
		}

		// Set to subPanels
		subPanels.add(pnlGripvaluesettingsTable);
	}

	/**
	 * The method body is empty, so opening the GUI refreshes nothing here.
	 */
	public void openGUI() {
	}
	
	@Override
	public void comboBoxAction(JComboBox<String> cob, String elementType, int elementIdx, int selectedIndex, String selectedItem) {
		// Fallunterscheidung, welches Element veraendert wurde
		if (elementType.equals("cobAssignedPort")) {
			try {
				// The item is read from the combo box itself, not from the selectedItem string
				// argument. The instanceof check skips any entry that is not a PortOption and
				// leaves the model untouched.
				Object selected = cobAssignedPort.getSelectedItem();
				if (selected instanceof PortOption) {
					PortOption port = (PortOption) selected;
					// The port is stored first and the presets are then reloaded for the same port
					// id, so the preset list matches the stored port.
					programNode.get().setAssignedPort(DATA_MODEL_IDENTIFIER, port.getPortId());
					
					// Aktualisiere Presets der ausgewaehlten Box
					loadPresetsForSelectedPort(port.getPortId());
				}
			} catch(Exception exc) {
				// The exception is only logged, so the combo box keeps its new selection even if
				// the model write threw.
				GriplinkLog.logException(exc, "Failed to set selected port in data model");
			}
		} else if (elementType.equals("cobAssignedPreset")) {
			try {
				Object selected = cobAssignedPreset.getSelectedItem();
				if (selected instanceof PresetOption) {
					PresetOption preset = (PresetOption) selected;
					// The stored value is the preset index carried by the option, not the item's
					// position in the combo box.
					programNode.get().setAssignedPreset(DATA_MODEL_IDENTIFIER, preset.getPresetIndex());
				}
			} catch(Exception exc) {
				GriplinkLog.logException(exc, "Failed to set selected preset index in data model");
			}
		} else if (elementType.equals("cobAssignedTemplate")) {
			try {
				// The template is stored before the values are read, so each conversion below uses
				// the newly chosen template.
				programNode.get().setAssignedTemplate(DATA_MODEL_IDENTIFIER, selectedIndex);
				
				// Anzeige der Parameterwerte anpassen anhand des ausgewaehlten Templates
				for (int paramIdx = 0; paramIdx < 8; paramIdx++) {
					Double valueTcmd = programNode.get().getParameterValue(DATA_MODEL_IDENTIFIER, paramIdx);
					// The model keeps the command-side value, and paramTcmdToUiByTemplate converts
					// it for display under the selected template. String.valueOf of a null Double
					// would show "null".
					Double valueUI = GriplinkProgramNodeSetgripconfigContribution.paramTcmdToUiByTemplate(valueTcmd, selectedIndex);
					alTefParamValue.get(paramIdx).setText(String.valueOf(valueUI));
				}
				
				// Label neuzeichnen
				updateValueLabels(selectedIndex);
			} catch(Exception exc) {
				GriplinkLog.logException(exc, "Failed to set selected template in data model");
			}
		} else {
			// Unknown element types are only logged, and nothing in the model changes.
			GriplinkLog.error(String.format("[SETGRIPCFG][VIEW] ComboBox Action: Invalid type '%s'", elementType));
		}
	}
	
	@Override
	public void textfieldClickedAction(JTextField tef, String elementType, int elementIdx) {
		// Fallunterscheidung, welches Element veraendert wurde
		if (elementType.equals("tefParamValue")) {
			try {
				// The keyboard starts from the field's current number, and the callback from
				// keyboardICbTextfieldDouble is tied to this field.
				KeyboardNumberInput<Double> keyboardInput = programNode.get().keyboardInitDouble(Double.parseDouble(tef.getText()));
			
				// Show keyboard beneath calling Textfield
				keyboardInput.show(tef, programNode.get().keyboardICbTextfieldDouble(tef));
			} catch(NumberFormatException e) {
				// Log the exception and set to default value if necessary
			    GriplinkLog.warn("[SetGripConfig] Invalid parameter value: " + e.getMessage());
			    // When the text does not parse, for example when it is empty or "null", the
			    // keyboard opens at 0 instead, so a value can still be entered.
			    KeyboardNumberInput<Double> keyboardInput = programNode.get().keyboardInitDouble(0D);
			    
			    // Show keyboard beneath calling Textfield
			    keyboardInput.show(tef, programNode.get().keyboardICbTextfieldDouble(tef));
			}
		} else if (elementType.equals("tefTag")) {
			// The tag is free text, so the keyboard starts from the current text without parsing
			// and needs no fallback.
			KeyboardTextInput keyboardInput = programNode.get().keyboardInitText(tef.getText());
			
			// Show keyboard beneath calling Textfield
			keyboardInput.show(tef, programNode.get().keyboardICbTextfieldString(tef));
		} else {
			GriplinkLog.error(String.format("[SETGRIPCFG][VIEW] Textfield Clicked Action: Invalid type '%s'", elementType));
		}
	}
	
	/**
	 * Aktualisierung (und somit evtl Unsichtbarkeit) der Beschriftung der Wertelabel
	 */
	public void updateValueLabels(int template) {
		// Aktualisiere Beschriftung und Sichtbarkeit entsprechend des ausgewaehlten Templates
		if (template == TEMPLATE_TORRELIN_IOL) {
			// Passe Anzeigetext entsprechend der aktuellen Uebersetzung an
			alLblValueDescription.get(0).setText(String.format("<html>%s<br>mm</html>", localResources.getString("EXPRESSIONS.GRIP_PARAM_DESCR.NO_PART_LIMIT"))); alLblValueDescription.get(0).setVisible(true);
			// For template 1 the first three fields are shown with the units mm, mm and %. The
			// <br> puts each unit on its own line, and "%%" in the format gives a literal percent
			// sign.
			alTefParamValue.get(0).setVisible(true);
			alLblValueDescription.get(1).setText(String.format("<html>%s<br>mm</html>", localResources.getString("EXPRESSIONS.GRIP_PARAM_DESCR.RELEASE_LIMIT"))); alLblValueDescription.get(1).setVisible(true);
			alTefParamValue.get(1).setVisible(true);
			alLblValueDescription.get(2).setText(String.format("<html>%s<br>%%</html>", localResources.getString("EXPRESSIONS.GRIP_PARAM_DESCR.FORCE_FACTOR"))); alLblValueDescription.get(2).setVisible(true);
			alTefParamValue.get(2).setVisible(true);
			for (int valueCnt = 3; valueCnt < 8; valueCnt++) {
				// Fields 3 to 7 are hidden, and their shown text is reset to "0" so that no stale
				// values remain behind them.
				alLblValueDescription.get(valueCnt).setText("-"); alLblValueDescription.get(valueCnt).setVisible(false);
				alTefParamValue.get(valueCnt).setText("0");
				alTefParamValue.get(valueCnt).setVisible(false);
			}
		} else if (template == TEMPLATE_TORRELIN_WPG) {
			// Passe Anzeigetext entsprechend der aktuellen Uebersetzung an
			alLblValueDescription.get(0).setText(String.format("<html>%s<br>mm</html>", localResources.getString("EXPRESSIONS.GRIP_PARAM_DESCR.NO_PART_LIMIT"))); alLblValueDescription.get(0).setVisible(true);
			alTefParamValue.get(0).setVisible(true);
			alLblValueDescription.get(1).setText(String.format("<html>%s<br>mm</html>", localResources.getString("EXPRESSIONS.GRIP_PARAM_DESCR.RELEASE_LIMIT"))); alLblValueDescription.get(1).setVisible(true);
			alTefParamValue.get(1).setVisible(true);
			alLblValueDescription.get(2).setText(String.format("<html>%s<br>%%</html>", localResources.getString("EXPRESSIONS.GRIP_PARAM_DESCR.FORCE_FACTOR"))); alLblValueDescription.get(2).setVisible(true);
			alTefParamValue.get(2).setVisible(true);
			alLblValueDescription.get(3).setText(String.format("<html>%s<br>mm/s</html>", localResources.getString("EXPRESSIONS.GRIP_PARAM_DESCR.GRIP_VEL"))); alLblValueDescription.get(3).setVisible(true);
			alTefParamValue.get(3).setVisible(true);
			alLblValueDescription.get(4).setText(String.format("<html>%s<br>mm/s\u00b2</html>", localResources.getString("EXPRESSIONS.GRIP_PARAM_DESCR.GRIP_ACC"))); alLblValueDescription.get(4).setVisible(true);
			alTefParamValue.get(4).setVisible(true);
			alLblValueDescription.get(5).setText(String.format("<html>%s<br>mm/s</html>", localResources.getString("EXPRESSIONS.GRIP_PARAM_DESCR.RELEASE_VEL"))); alLblValueDescription.get(5).setVisible(true);
			alTefParamValue.get(5).setVisible(true);
			alLblValueDescription.get(6).setText(String.format("<html>%s<br>mm/s\u00b2</html>", localResources.getString("EXPRESSIONS.GRIP_PARAM_DESCR.RELEASE_ACC"))); alLblValueDescription.get(6).setVisible(true);
			alTefParamValue.get(6).setVisible(true);
			for (int valueCnt = 7; valueCnt < 8; valueCnt++) {
				alLblValueDescription.get(valueCnt).setText("-"); alLblValueDescription.get(valueCnt).setVisible(false);
				alTefParamValue.get(valueCnt).setText("0");
				alTefParamValue.get(valueCnt).setVisible(false);
			}
		} else if (template == TEMPLATE_VACPICKER_GENERIC) {
			// Passe Anzeigetext entsprechend der aktuellen Uebersetzung an
			alLblValueDescription.get(0).setText(String.format("<html>%s<br>kPa</html>", localResources.getString("EXPRESSIONS.GRIP_PARAM_DESCR.PART_PRESENT_SETPOINT"))); 
			// For template 3 the first three fields are enabled rather than made visible, so their
			// visibility stays as an earlier call left it.
			alTefParamValue.get(0).setEnabled(true); 
			alLblValueDescription.get(1).setText(String.format("<html>%s<br>kPa</html>", localResources.getString("EXPRESSIONS.GRIP_PARAM_DESCR.ENERGY_SAVING_SETPOINT")));
			alTefParamValue.get(1).setEnabled(true);
			alLblValueDescription.get(2).setText(String.format("<html>%s<br>ms</html>", localResources.getString("EXPRESSIONS.GRIP_PARAM_DESCR.BLOW_OFF_DURATION")));
			alTefParamValue.get(2).setEnabled(true);
			// As with template 1, fields 3 to 7 are hidden and their text is reset to "0".
			for (int valueCnt = 3; valueCnt < 8; valueCnt++) {
				alLblValueDescription.get(valueCnt).setText("-"); alLblValueDescription.get(valueCnt).setVisible(false);
				alTefParamValue.get(valueCnt).setText("0");
				alTefParamValue.get(valueCnt).setVisible(false);
			}
		} else {
			for (int valueCnt = 0; valueCnt < 8; valueCnt++) {
				// Any other template number, including 0, shows all eight fields labelled with the
				// translated word plus the index, so field 5 ends in " 5". The field texts are not
				// reset in this branch.
				alLblValueDescription.get(valueCnt).setText(String.format("%s %d", localResources.getString("EXPRESSIONS.VALUE"), valueCnt)); alLblValueDescription.get(valueCnt).setVisible(true);
				alTefParamValue.get(valueCnt).setVisible(true);
			}
		}
	}
}
