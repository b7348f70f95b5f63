/*
 * Builds the Swing editor for a flex-release program node and routes its widget events into the
 * node's contribution, which keeps the values in the data model under the "flexrelease" key.
 * buildUI stores the contribution provider and then hands layout to the inherited
 * buildCmdExtendedUI. The init methods here fill the inherited subPanels list: an explanation
 * panel at the front, then a two-column grid holding the port, position, speed and acceleration
 * inputs. Each text field is named "type#index" and registered with the inherited tefListener.
 * Clicks reach textfieldClickedAction, which opens a numeric keyboard seeded from the field's
 * current text. The checkbox and combo box handlers write the do-block flag and the assigned port.
 */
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

/**
 * Every action handler calls programNode.get(), so buildUI must have run before any widget event
 * arrives; until then programNode is null.
 */
public class GriplinkProgramNodeFlexreleaseView
  extends GriplinkProgramNodeCmdExtendedView
  implements SwingProgramNodeView<GriplinkProgramNodeFlexreleaseContribution> {
  //Fields
  public JTextField tefPosition;
  /**
   * The input fields and headers are public, so code outside the view can read or fill them after
   * the panels are built.
   */
  public JTextField tefSpeed;
  public JTextField tefAcceleration;
  public WRLabelHeader lblSpeedHeader;
  public WRLabelHeader lblAccelerationHeader;
  /**
   * Starts with empty text and sits under the explanation paragraph; being public, its text can be
   * set after the panel is built.
   */
  public WRLabel lblHints;

  //Private fields
  private ContributionProvider<GriplinkProgramNodeFlexreleaseContribution> programNode;

  //Constants
  private static final String DATA_MODEL_IDENTIFIER = "flexrelease";

  /**
   * The style supplies header font sizes for the panels built below.
   */
  public GriplinkProgramNodeFlexreleaseView(Style style) {
    super(style);
  }

  public void buildUI(
    JPanel panelMainFrame,
    final ContributionProvider<GriplinkProgramNodeFlexreleaseContribution> programNode) {
    // Stored first so the handlers wired up during the build have a provider to write through.
    this.programNode = programNode;
    buildCmdExtendedUI(panelMainFrame, "pnlFlexrelease", false, true);
  }

  @Override
  public void initExplanationPanel() {
    JPanel pnlExplanation = new JPanel();
    pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));
    // The localized text is wrapped in an HTML paragraph so the label wraps long explanations
    // instead of widening the panel.
    pnlExplanation.add(
      new WRLabel(
        String.format(
          "<html><p>%s</p></html>",
          this.localResources.getString("NODE.FLEXRELEASE.EXPLANATION.TEXT"))));
    lblHints = new WRLabel("");
    pnlExplanation.add(lblHints);
    // Inserting at index 0 puts the explanation ahead of any panel already in subPanels, while
    // initParamsSelectionPanel appends its grid at the end.
    subPanels.add(0, pnlExplanation);
  }

  /**
   * Two rows in one column: the header at gridy 0 with a 10-pixel gap below it, then the field at
   * gridy 1 with no inset. The other two input panels repeat this layout.
   */
  protected JPanel initPositionInputPanel() {
    GridBagConstraints c = new GridBagConstraints();
    JPanel pnlPanel = new JPanel();
    pnlPanel.setLayout(new GridBagLayout());
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 10, 0);
    // A weightx of 1.0 with horizontal fill lets the field stretch to the full width of its grid
    // cell.
    c.weightx = 1.0d;
    c.gridx = 0;
    c.gridy = 0;
    pnlPanel.add(
      new WRLabelHeader(
        localResources.getString("NODE.FLEXRELEASE.LABELS.POSITION_INPUT.TEXT"),
        style.getHeaderFontSize(1)),
      c);
    tefPosition = new JTextField();
    // The part before '#' must equal "tefPosition" to reach the matching branch of
    // textfieldClickedAction, and the number after it is the element index.
    tefPosition.setName("tefPosition#0");
    tefPosition.addMouseListener(tefListener);
    c.insets = new Insets(0, 0, 0, 0);
    c.gridy++;
    pnlPanel.add(tefPosition, c);
    return pnlPanel;
  }

  protected JPanel initSpeedInputPanel() {
    GridBagConstraints c = new GridBagConstraints();
    JPanel pnlPanel = new JPanel();
    pnlPanel.setLayout(new GridBagLayout());
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 10, 0);
    c.weightx = 1.0d;
    c.gridx = 0;
    c.gridy = 0;
    lblSpeedHeader =
      new WRLabelHeader(
        localResources.getString("NODE.FLEXRELEASE.LABELS.SPEED_INPUT.TEXT"),
        style.getHeaderFontSize(1));
    pnlPanel.add(lblSpeedHeader, c);
    tefSpeed = new JTextField();
    tefSpeed.setName("tefSpeed#0");
    tefSpeed.addMouseListener(tefListener);
    c.insets = new Insets(0, 0, 0, 0);
    c.gridy++;
    pnlPanel.add(tefSpeed, c);
    return pnlPanel;
  }

  protected JPanel initAccelerationInputPanel() {
    GridBagConstraints c = new GridBagConstraints();
    JPanel pnlPanel = new JPanel();
    pnlPanel.setLayout(new GridBagLayout());
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 10, 0);
    c.weightx = 1.0d;
    c.gridx = 0;
    c.gridy = 0;
    lblAccelerationHeader =
      new WRLabelHeader(
        localResources.getString("NODE.FLEXRELEASE.LABELS.ACCELERATION_INPUT.TEXT"),
        style.getHeaderFontSize(1));
    pnlPanel.add(lblAccelerationHeader, c);
    tefAcceleration = new JTextField();
    tefAcceleration.setName("tefAcceleration#0");
    tefAcceleration.addMouseListener(tefListener);
    c.insets = new Insets(0, 0, 0, 0);
    c.gridy++;
    pnlPanel.add(tefAcceleration, c);
    return pnlPanel;
  }

  @Override
  protected void initParamsSelectionPanel() {
    // Zero rows with two columns lets rows grow as panels are added, so the four panels form a 2x2
    // grid: port and position on the first row, speed and acceleration on the second.
    GridLayout grlGridLayout = new GridLayout(0, 2);
    JPanel pnlPortSelection = this.initPortSelectionPanel();
    JPanel pnlPositionInput = this.initPositionInputPanel();
    JPanel pnlSpeedInput = this.initSpeedInputPanel();
    JPanel pnlAccelerationInput = this.initAccelerationInputPanel();

    JPanel pnlParamsSelection = new JPanel();
    grlGridLayout.setVgap(5);
    grlGridLayout.setHgap(10);
    pnlParamsSelection.setLayout(grlGridLayout);
    pnlParamsSelection.add(pnlPortSelection);
    pnlParamsSelection.add(pnlPositionInput);
    pnlParamsSelection.add(pnlSpeedInput);
    pnlParamsSelection.add(pnlAccelerationInput);

    subPanels.add(pnlParamsSelection);
  }

  public void openGUI() {}

  @Override
  public void checkBoxAction(
    JCheckBox chb,
    String elementType,
    int elementIdx,
    boolean isEnabled) {
    // Only the do-block checkbox is handled. Data-model failures are logged rather than rethrown,
    // so the view keeps working and the model keeps its previous value.
    if (elementType.equals("chbDoBlock")) {
      try {
        this.programNode.get().setDoBlockEnabled(DATA_MODEL_IDENTIFIER, isEnabled);
      } catch (Exception exc) {
        GriplinkLog.logException(exc, "Failed to set do_block in data model");
      }
    } else {
      GriplinkLog.error(
        String.format(
          "[Flexrelease][View] CheckBox Action: Invalid type '%s'",
          elementType));
    }
  }

  @Override
  public void comboBoxAction(
    JComboBox<String> cob,
    String elementType,
    int elementIdx,
    int selectedIndex,
    String selectedItem) {
    if (elementType.equals("cobAssignedPort")) {
      try {
        // The value is read from the inherited cobAssignedPort, not from the cob argument. A
        // selection that is not a PortOption writes nothing, so the stored port stays unchanged.
        Object selected = cobAssignedPort.getSelectedItem();
        if (selected instanceof PortOption) {
          PortOption port = (PortOption) selected;
          this.programNode.get().setAssignedPort(DATA_MODEL_IDENTIFIER, port.getPortId());
        }
      } catch (Exception exc) {
        GriplinkLog.logException(exc, "Failed to set selected port in data model");
      }
    } else {
      GriplinkLog.error(
        String.format(
          "[Flexrelease][View] ComboBox Action: Invalid type '%s'",
          elementType));
    }
  }

  @Override
  public void textfieldClickedAction(JTextField tef, String elementType, int elementIdx) {
    // All three branches behave the same way. For example, the text "12.5" opens the keyboard at
    // 12.5, while empty or non-numeric text throws NumberFormatException, logs a warning and opens
    // it at 0.0. The callback is built for the same field that was clicked.
    if (elementType.equals("tefPosition")) {
      try {
        KeyboardNumberInput<Double> keyboardInput =
          this.programNode.get().keyboardInitDouble(Double.parseDouble(tef.getText()));
        keyboardInput.show(
          tef,
          this.programNode.get().keyboardICbTextfieldDouble(tef));
      } catch (NumberFormatException e) {
        GriplinkLog.warn("[Flexrelease] Invalid position value: " + e.getMessage());
        KeyboardNumberInput<Double> keyboardInput =
          this.programNode.get().keyboardInitDouble(0.0);
        keyboardInput.show(
          tef,
          this.programNode.get().keyboardICbTextfieldDouble(tef));
      }
    } else if (elementType.equals("tefSpeed")) {
      try {
        KeyboardNumberInput<Double> keyboardInput =
          this.programNode.get().keyboardInitDouble(Double.parseDouble(tef.getText()));
        keyboardInput.show(
          tef,
          this.programNode.get().keyboardICbTextfieldDouble(tef));
      } catch (NumberFormatException e) {
        GriplinkLog.warn("[Flexrelease] Invalid speed value: " + e.getMessage());
        KeyboardNumberInput<Double> keyboardInput =
          this.programNode.get().keyboardInitDouble(0.0);
        keyboardInput.show(
          tef,
          this.programNode.get().keyboardICbTextfieldDouble(tef));
      }
    } else if (elementType.equals("tefAcceleration")) {
      try {
        KeyboardNumberInput<Double> keyboardInput =
          this.programNode.get().keyboardInitDouble(Double.parseDouble(tef.getText()));
        keyboardInput.show(
          tef,
          this.programNode.get().keyboardICbTextfieldDouble(tef));
      } catch (NumberFormatException e) {
        GriplinkLog.warn("[Flexrelease] Invalid acceleration value: " + e.getMessage());
        KeyboardNumberInput<Double> keyboardInput =
          this.programNode.get().keyboardInitDouble(0.0);
        keyboardInput.show(
          tef,
          this.programNode.get().keyboardICbTextfieldDouble(tef));
      }
    } else {
      // A field whose name type matches none of the three branches is only logged; no keyboard
      // opens.
      GriplinkLog.error(
        String.format(
          "[Flexrelease][View] Textfield Clicked Action: Invalid type '%s'",
          elementType));
    }
  }
}
