package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.common.WRLabelHeader;
import com.torrelin.griplink.impl.program.api.PortOption;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedView;
import com.torrelin.griplink.impl.style.Style;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

// <editor-fold defaultstate="collapsed" desc="SwingProgramNodeView">
public class GriplinkProgramNodeFlexgripView extends GriplinkProgramNodeCmdExtendedView implements SwingProgramNodeView<GriplinkProgramNodeFlexgripContribution> {
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Elements">
    // <editor-fold defaultstate="collapsed" desc="JTextField">
    public JTextField tefPosition;
    public JTextField tefForce;
    public JTextField tefSpeed;
    public JTextField tefAcceleration;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="JLabel">
    public WRLabelHeader lblSpeedHeader;
    /**
     * Speed and acceleration headers are kept as fields, unlike the position and force headers, so
     * their text can be replaced after the panel is built.
     */
    public WRLabelHeader lblAccelerationHeader;
    /**
     * Null until initExplanationPanel runs, and then created with empty text; code that fills in
     * hints must check for null first.
     */
    public WRLabel lblHints;
    // </editor-fold>
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Properties">
    // <editor-fold defaultstate="collapsed" desc="Programatics">
    private ContributionProvider<GriplinkProgramNodeFlexgripContribution> programNode;
    // </editor-fold>
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Constants">
    // <editor-fold defaultstate="collapsed" desc="Data Model">
    private static final String DATA_MODEL_IDENTIFIER = "flexgrip";
    // </editor-fold>
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Init View">
    // <editor-fold defaultstate="collapsed" desc="Constructor">
    /**
     * Creates a new instance of the GRIPLINK Flexgrip View.
     * @param style
     */
    public GriplinkProgramNodeFlexgripView(Style style) {
        // The style passed here sets the header font sizes through style.getHeaderFontSize.
        super(style);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Build User Interface">    
    public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeFlexgripContribution> programNode) {
        // <editor-fold defaultstate="collapsed" desc="Init UI">
        // Assign program node contribution provider
        this.programNode = programNode;
        // Call common init
        this.buildCmdExtendedUI(panelMainFrame, "pnlFlexrelease", false, true);
        // </editor-fold>
    }
    // </editor-fold>
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="UI Methods">
    // <editor-fold defaultstate="collapsed" desc="initExplanationPanel()">
    @Override
    public void initExplanationPanel() {
        // <editor-fold defaultstate="collapsed" desc="Init UI">
        JPanel pnlExplanation;

        // Init panel

        pnlExplanation = new JPanel();
        // Y_AXIS stacks the explanation above the hints label. The panel is later inserted at
        // index 0 of subPanels, so it comes first whatever panels are already in the list.
        pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));

        // Init explanation label
        pnlExplanation.add(
            new WRLabel(String.format(
                "<html><p>%s</p></html>",
                localResources.getString("NODE.FLEXGRIP.EXPLANATION.TEXT")
            ))
        );

        // Init hints label
        lblHints = new WRLabel("");
        // Added with empty text so the hints line has a fixed place below the explanation; its
        // text can be set later through the public field.
        pnlExplanation.add(lblHints);

        // Add explanation panel to the sub-panel vector
        subPanels.add(0, pnlExplanation);
        // </editor-fold>
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="initPositionInputPanel()">
    /**
     * Initializes the parameter selection panel position input.
     * @return JPanel object with parameter selection options for the position input.
     */
    protected JPanel initPositionInputPanel() {
        // <editor-fold defaultstate="collapsed" desc="Init UI">
        GridBagConstraints c = new GridBagConstraints();
        JPanel pnlPanel;

        // Init panel

        pnlPanel = new JPanel();
        pnlPanel.setLayout(new GridBagLayout());

        // Add label

        c.fill = GridBagConstraints.HORIZONTAL;
        // 10 px gap below the header only; the input row resets the insets to zero.
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;

        // GridBagLayout copies the constraints on add, so changing c for the next row leaves the
        // header where it is.
        pnlPanel.add(new WRLabelHeader(
            localResources.getString("NODE.FLEXGRIP.LABELS.POSITION_INPUT.TEXT"),
            style.getHeaderFontSize(1)
        ), c);

        // Add input

        tefPosition = new JTextField();
        // The name uses the "type#index" form. "tefPosition" must stay equal to the type matched
        // in textfieldClickedAction.
        tefPosition.setName("tefPosition#0");
        tefPosition.addMouseListener(tefListener);

        c.insets = new Insets(0, 0, 0, 0);
        // Same column, next row: the input sits directly under its header and stretches
        // horizontally because weightx is 1.0.
        c.gridy += 1;

        pnlPanel.add(tefPosition, c);
        // </editor-fold>

        return pnlPanel;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="initForceInputPanel()">
    /**
     * Initializes the parameter selection panel force input.
     * @return JPanel object with parameter selection options for the force input.
     */
    protected JPanel initForceInputPanel() {
        // <editor-fold defaultstate="collapsed" desc="Init UI">
        GridBagConstraints c = new GridBagConstraints();
        JPanel pnlPanel;

        // Init panel

        pnlPanel = new JPanel();
        pnlPanel.setLayout(new GridBagLayout());

        // Add label

        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;

        pnlPanel.add(new WRLabelHeader(
            localResources.getString("NODE.FLEXGRIP.LABELS.FORCE_INPUT.TEXT"),
            style.getHeaderFontSize(1)
        ), c);

        // Add input

        tefForce = new JTextField();
        // "tefForce" must match the force branch in textfieldClickedAction.
        tefForce.setName("tefForce#0");
        tefForce.addMouseListener(tefListener);

        c.insets = new Insets(0, 0, 0, 0);
        c.gridy += 1;

        pnlPanel.add(tefForce, c);
        // </editor-fold>

        return pnlPanel;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="initSpeedInputPanel()">
    /**
     * Initializes the parameter selection panel speed input.
     * @return JPanel object with parameter selection options for the speed input.
     */
    protected JPanel initSpeedInputPanel() {
        // <editor-fold defaultstate="collapsed" desc="Init UI">
        GridBagConstraints c = new GridBagConstraints();
        JPanel pnlPanel;

        // Init panel

        pnlPanel = new JPanel();
        pnlPanel.setLayout(new GridBagLayout());

        // Add label

        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;

        // The header is stored in a field before it is added, so its text can be changed later.
        lblSpeedHeader = new WRLabelHeader(
            localResources.getString("NODE.FLEXGRIP.LABELS.SPEED_INPUT.TEXT"),
            style.getHeaderFontSize(1)
        );

        pnlPanel.add(lblSpeedHeader, c);

        // Add input

        tefSpeed = new JTextField();
        // "tefSpeed" must match the speed branch in textfieldClickedAction.
        tefSpeed.setName("tefSpeed#0");
        tefSpeed.addMouseListener(tefListener);

        c.insets = new Insets(0, 0, 0, 0);
        c.gridy += 1;

        pnlPanel.add(tefSpeed, c);
        // </editor-fold>

        return pnlPanel;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="initAccelerationInputPanel()">
    /**
     * Initializes the parameter selection panel acceleration input.
     * @return JPanel object with parameter selection options for the acceleration input.
     */
    protected JPanel initAccelerationInputPanel() {
        // <editor-fold defaultstate="collapsed" desc="Init UI">
        GridBagConstraints c = new GridBagConstraints();
        JPanel pnlPanel;

        // Init panel

        pnlPanel = new JPanel();
        pnlPanel.setLayout(new GridBagLayout());

        // Add label

        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 0);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;

        lblAccelerationHeader = new WRLabelHeader(
            localResources.getString("NODE.FLEXGRIP.LABELS.ACCELERATION_INPUT.TEXT"),
            style.getHeaderFontSize(1)
        );

        pnlPanel.add(lblAccelerationHeader, c);

        // Add input

        tefAcceleration = new JTextField();
        // "tefAcceleration" must match the acceleration branch in textfieldClickedAction.
        tefAcceleration.setName("tefAcceleration#0");
        tefAcceleration.addMouseListener(tefListener);

        c.insets = new Insets(0, 0, 0, 0);
        c.gridy += 1;

        pnlPanel.add(tefAcceleration, c);
        // </editor-fold>

        return pnlPanel;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="initParamsSelectionPanel">
    @Override
    protected void initParamsSelectionPanel() {
        // <editor-fold defaultstate="collapsed" desc="Init UI">
        GridLayout grlGridLayout = new GridLayout(0, 2);

        JPanel pnlPortSelection;
        JPanel pnlPositionInput;
        JPanel pnlForceInput;
        JPanel pnlSpeedInput;
        JPanel pnlAccelerationInput;
        JPanel pnlParamsSelection;

        // Init panels

        pnlPortSelection = initPortSelectionPanel();
        pnlPositionInput = initPositionInputPanel();
        pnlForceInput = initForceInputPanel();
        pnlSpeedInput = initSpeedInputPanel();
        pnlAccelerationInput = initAccelerationInputPanel();

        // Init command panel

        pnlParamsSelection = new JPanel();

        // GridLayout(0, 2) has no fixed row count. The five panels fill two columns row by row:
        // port|position, force|speed, then acceleration and one empty cell.
        grlGridLayout.setVgap(5);
        grlGridLayout.setHgap(10);
        pnlParamsSelection.setLayout(grlGridLayout);

        // Add order is the on-screen order; moving a line moves that panel to another cell.
        pnlParamsSelection.add(pnlPortSelection);
        pnlParamsSelection.add(pnlPositionInput);
        pnlParamsSelection.add(pnlForceInput);
        pnlParamsSelection.add(pnlSpeedInput);
        pnlParamsSelection.add(pnlAccelerationInput);
        // </editor-fold>

        // Add sub panels
        subPanels.add(pnlParamsSelection);
    }
    // </editor-fold>
    // </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Event Handler">
    // <editor-fold defaultstate="collapsed" desc="openGUI()">
    /**
     * Function is called before view changes to the this view.
     */
    public void openGUI() {}
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="checkBoxAction()">
    @Override
    public void checkBoxAction(JCheckBox chb, String elementType, int elementIdx, boolean isEnabled) {
        // "chbDoBlock" is the only checkbox type handled; any other type is logged and ignored.
        if (elementType.equals("chbDoBlock")) {
            try {
                // get() is called on each event rather than cached, because one view serves
                // whichever node is currently selected.
                this.programNode.get().setDoBlockEnabled(DATA_MODEL_IDENTIFIER, isEnabled);
            } catch (Exception exc) {
                // Failures are logged and not rethrown, so the exception does not leave the Swing
                // event handler.
                GriplinkLog.logException(exc, "Failed to set do_block in data model");
            }
        } else {
            GriplinkLog.error(String.format("[Flexgrip][View] CheckBox Action: Invalid type '%s'", elementType));
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="comboBoxAction()">
    @Override
    public void comboBoxAction(JComboBox<String> cob, String elementType, int elementIdx, int selectedIndex, String selectedItem) {
        // <editor-fold defaultstate="collapsed" desc="Set port enabled state">
        if(elementType.equals("cobAssignedPort")) {
            try {
                // The port is read from the combo box itself rather than from selectedItem, which
                // is only a String; only PortOption entries carry a port id.
                Object selected = this.cobAssignedPort.getSelectedItem();
                // A selection that is not a PortOption writes nothing, so the stored port stays
                // unchanged.
                if (selected instanceof PortOption) {
                    PortOption port = (PortOption) selected;
                    this.programNode.get().setAssignedPort(DATA_MODEL_IDENTIFIER, port.getPortId());
                }
            } catch (Exception exc) {
                GriplinkLog.logException(exc, "Failed to set selected port in data model");
            }
        }
        // </editor-fold>

        else {
            GriplinkLog.error(String.format("[Flexgrip][View] ComboBox Action: Invalid type '%s'", elementType));
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="textfieldClickedAction()">
    @Override
    public void textfieldClickedAction(JTextField tef, String elementType, int elementIdx) {
        // <editor-fold defaultstate="collapsed" desc="Set value: Position">
        if (elementType.equals("tefPosition")) {
            // Double.parseDouble rejects empty or non-numeric text with NumberFormatException. The
            // catch then opens the keypad at 0.0, so a bad field value still leads to a keypad.
            try {
                KeyboardNumberInput<Double> keyboardInput = this.programNode.get().keyboardInitDouble(Double.parseDouble(tef.getText()));
                keyboardInput.show(tef, this.programNode.get().keyboardICbTextfieldDouble(tef));
            } catch (NumberFormatException e) {
                GriplinkLog.warn("[Flexgrip] Invalid position value: " + e.getMessage());
                KeyboardNumberInput<Double> keyboardInput = this.programNode.get().keyboardInitDouble(0.0);
                keyboardInput.show(tef, this.programNode.get().keyboardICbTextfieldDouble(tef));
            }
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Set value: Force">
        else if (elementType.equals("tefForce")) {
            // Same handling as position; only the log text differs.
            try {
                KeyboardNumberInput<Double> keyboardInput = this.programNode.get().keyboardInitDouble(Double.parseDouble(tef.getText()));
                keyboardInput.show(tef, this.programNode.get().keyboardICbTextfieldDouble(tef));
            } catch (NumberFormatException e) {
                GriplinkLog.warn("[Flexgrip] Invalid force value: " + e.getMessage());
                KeyboardNumberInput<Double> keyboardInput = this.programNode.get().keyboardInitDouble(0.0);
                keyboardInput.show(tef, this.programNode.get().keyboardICbTextfieldDouble(tef));
            }
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Set value: Speed">
        else if (elementType.equals("tefSpeed")) {
            try {
                KeyboardNumberInput<Double> keyboardInput = this.programNode.get().keyboardInitDouble(Double.parseDouble(tef.getText()));
                keyboardInput.show(tef, this.programNode.get().keyboardICbTextfieldDouble(tef));
            } catch (NumberFormatException e) {
                GriplinkLog.warn("[Flexgrip] Invalid speed value: " + e.getMessage());
                KeyboardNumberInput<Double> keyboardInput = this.programNode.get().keyboardInitDouble(0.0);
                keyboardInput.show(tef, this.programNode.get().keyboardICbTextfieldDouble(tef));
            }
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Set value: Acceleration">
        else if (elementType.equals("tefAcceleration")) {
            try {
                KeyboardNumberInput<Double> keyboardInput = this.programNode.get().keyboardInitDouble(Double.parseDouble(tef.getText()));
                keyboardInput.show(tef, this.programNode.get().keyboardICbTextfieldDouble(tef));
            } catch (NumberFormatException e) {
                GriplinkLog.warn("[Flexgrip] Invalid acceleration value: " + e.getMessage());
                KeyboardNumberInput<Double> keyboardInput = this.programNode.get().keyboardInitDouble(0.0);
                keyboardInput.show(tef, this.programNode.get().keyboardICbTextfieldDouble(tef));
            }
        }
        // </editor-fold>

        // Error handle invalid textfield
        else {
            // Unknown types only log; no keypad opens.
            GriplinkLog.error(String.format("[Flexgrip][View] Textfield Clicked Action: Invalid type '%s'", elementType));
        }
    }
    // </editor-fold>
// </editor-fold>
}
