/*
 * Swing view for the grip program node. It lays out an explanation text, port and preset combo
 * boxes and a panel of device-action buttons, and it writes combo selections into the program
 * node's data model under the "grip" key. buildUI keeps the ContributionProvider that every later
 * handler reads through, so it must run before any combo or button event. Button clicks read the
 * assigned port and preset on the calling thread, then run the device command in a SwingWorker,
 * and every dialog is posted back to the event dispatch thread. processActionResult shows an error
 * dialog when a command result is missing or carries a nonzero status.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.torrelin.griplink.impl.common.ActionResult;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.WRButton;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.common.WRLabelHeader;
import com.torrelin.griplink.impl.installation.GriplinkInstallationNodeContribution;
import com.torrelin.griplink.impl.program.api.PortOption;
import com.torrelin.griplink.impl.program.api.PresetOption;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdActionView;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedView;
import com.torrelin.griplink.impl.style.Style;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class GriplinkProgramNodeGripView extends GriplinkProgramNodeCmdExtendedView implements SwingProgramNodeView<GriplinkProgramNodeGripContribution> {

      /**
       * Source of the current contribution; each handler calls get() on it at event time instead
       * of holding on to a contribution object.
       */
      private ContributionProvider<GriplinkProgramNodeGripContribution> programNode;

      /**
       * Key passed to every port and preset read and write in this view; the home contribution
       * uses "home" instead.
       */
      private static final String DATA_MODEL_IDENTIFIER = "grip";

      public GriplinkProgramNodeGripView(Style style) {
          super(style);
      }

      /**
       * Build UI and Initialize it (required)
       */
      public void buildUI(JPanel panelMainFrame, ContributionProvider<GriplinkProgramNodeGripContribution> programNode) {
          // Stored before the UI is built, because the combo and button handlers dereference
          // programNode and would fail if it were still null.
          this.programNode = programNode;
          this.buildCmdExtendedUI(panelMainFrame,"pnlGrip",false);
      }

      @Override
      public void initExplanationPanel() {
          JPanel pnlExplanation = new JPanel();

          pnlExplanation.setLayout(new BoxLayout(pnlExplanation, BoxLayout.Y_AXIS));

          // HTML markup lets the localized text render as a paragraph; the note below uses an
          // inline style for blue italics.
          pnlExplanation.add(new WRLabel(String.format("<html><p>%s</p></html>",
                  localResources.getString("NODE.GRIP.EXPLANATION.TEXT"))));

          // Fixed 10-pixel vertical gap between the explanation and the note.
          pnlExplanation.add(Box.createRigidArea(new Dimension(0, 10)));

          pnlExplanation.add(new WRLabel(String.format("<html><p style=\"color: blue;\"><i>%s</i></p></html>",
                  localResources.getString("NODE.GRIP.LABELS.NOTE_VALID_GRIP_PRESET.TEXT"))));

          // Inserted at index 0 so the explanation sits ahead of every panel already in subPanels,
          // whatever order the init methods run in.
          subPanels.add(0,pnlExplanation);
      }

      @Override
      // Initialize the panel for selecting the Parameters (AssignedPort and AssignedPreset)
      protected void initParamsSelectionPanel() {

          // Zero rows with two columns lets the rows grow as needed, so the port and preset panels
          // end up side by side in one row.
          GridLayout grlGridLayout = new GridLayout(0, 2);

          JPanel pnlPortSelection = initPortSelectionPanel();
          JPanel pnlPresetSelection = initPresetSelectionPanel();
          JPanel pnlParamsSelection = new JPanel();

          grlGridLayout.setVgap(5);
          grlGridLayout.setHgap(10);
          pnlParamsSelection.setLayout(grlGridLayout);

          pnlParamsSelection.add(pnlPortSelection);
          pnlParamsSelection.add(pnlPresetSelection);

          this.subPanels.add(pnlParamsSelection);
      }

      @Override
      protected void initActionsPanel() {
          GridBagConstraints constraints = new GridBagConstraints();
          JPanel pnlActions = new JPanel();

          pnlActions.setLayout(new GridBagLayout());

          // One constraints object serves both rows. fill and weightx stretch each row to the
          // panel width, and the 10-pixel bottom inset separates the header from the buttons.
          constraints.fill = GridBagConstraints.HORIZONTAL;
          constraints.insets = new Insets(0, 0, 10, 0);
          constraints.weightx = 1.0;
          constraints.gridx = 0;
          constraints.gridy = 0;

          pnlActions.add(new WRLabelHeader(localResources.getString("EXPRESSIONS.DEVICE_ACTIONS"),
                  style.getHeaderFontSize(1)), constraints);

          JPanel pnlButtons = new JPanel();
          // Five buttons in three columns give two rows: Home, Enable and Disable, then Grip and
          // Release.
          GridLayout grlGridlayout = new GridLayout(0, 3, 5, 5); //Rows, Cols, HorGap, VerGap

          pnlButtons.setLayout(grlGridlayout);

          WRButton wrbButton = new WRButton(localResources.getString("BUTTON.HOME.TEXT"));
          // Each name carries a "#0" suffix, and the part before '#' matches an elementType that
          // buttonAction branches on; all five buttons share the one btnListener.
          wrbButton.setName(String.format("btnHome#%d", 0));
          wrbButton.addActionListener(btnListener);
          pnlButtons.add(wrbButton);

          wrbButton = new WRButton(localResources.getString("BUTTON.ENABLE.TEXT"));
          wrbButton.setName(String.format("btnEnable#%d", 0));
          wrbButton.addActionListener(btnListener);
          pnlButtons.add(wrbButton);

          wrbButton = new WRButton(localResources.getString("BUTTON.DISABLE.TEXT"));
          wrbButton.setName(String.format("btnDisable#%d", 0));
          wrbButton.addActionListener(btnListener);
          pnlButtons.add(wrbButton);

          wrbButton = new WRButton(localResources.getString("BUTTON.GRIP.TEXT"));
          wrbButton.setName(String.format("btnGrip#%d", 0));
          wrbButton.addActionListener(btnListener);
          pnlButtons.add(wrbButton);

          wrbButton = new WRButton(localResources.getString("BUTTON.RELEASE.TEXT"));
          wrbButton.setName(String.format("btnRelease#%d", 0));
          wrbButton.addActionListener(btnListener);
          pnlButtons.add(wrbButton);

          // Moves to the second grid row so the buttons sit below the header instead of
          // overlapping its cell.
          constraints.gridy += 1;
          pnlActions.add(pnlButtons, constraints);

          subPanels.add(pnlActions);
      }

      public void openGUI() {
      }

      // The following methods are called when configuration element events occur
      // (e.g. a button click, a selection change, or other)

      @Override
      public void comboBoxAction(JComboBox<String> comboBox, String elementType, int elementIdx, int selectedIndex, String selectedItem) {

          // Combos for selecting Port or Preset will call this event, as 'elementType'
          // we will get the name of the combo, which for current case is 'cobAssignedPort' or 'cobAssignedPreset'

          if (elementType.equals("cobAssignedPort")) {

              // The String-typed selectedItem parameter is not used. The item is fetched from
              // cobAssignedPort, and only a PortOption is accepted, so a null or other item leaves
              // the data model unchanged.
              try {

                // Get the selected item and store it in data model
                Object selected = cobAssignedPort.getSelectedItem();

                if(selected instanceof PortOption){
                  PortOption port = (PortOption) selected;
                  programNode.get()
                          .setAssignedPort(DATA_MODEL_IDENTIFIER ,port.getPortId());

                  // Since Selecting a port will also impact on Preset list, we call the load of preset list for the selected port.
                  loadPresetsForSelectedPort(port.getPortId());
                }

              } catch (Exception Exc){
                // An exception is logged here instead of propagating out of the Swing event
                // handler.
                GriplinkLog.logException(Exc,"Failed to set selected port in data model");
              }
          }
          else if(elementType.equals("cobAssignedPreset")){

            try{
              // Get the selected item and store it in data model
              Object selected = cobAssignedPreset.getSelectedItem();

              // Same pattern for the preset: only a PresetOption updates the model, and it stores
              // the option's preset index.
              if(selected instanceof PresetOption){
                PresetOption preset = (PresetOption) selected;
                programNode.get()
                        .setAssignedPreset(DATA_MODEL_IDENTIFIER,preset.getPresetIndex());
              }
            }
            catch (Exception Exc){
              GriplinkLog.logException(Exc,"Failed to set selected preset in data model");
            }
          }
          else {

              // Any other combo name is logged as an error and otherwise ignored.
              GriplinkLog.error(String.format("[GRIP][VIEW] ComboBox Action: Invalid type '%s'", elementType));
          }
      }

      @Override
      public void buttonAction(JButton button, String elementType,int elementIdx){

          // Called when a button in the UI is clicked

          GriplinkInstallationNodeContribution installation =
                  programNode.get().getInstallation();

          // Captured as the view argument for performDeviceCmd, because inside the anonymous
          // classes below 'this' would refer to the SwingWorker.
          GriplinkProgramNodeCmdActionView view = this;

          // Port and preset are read once per click, before any worker starts, so a later change
          // in the combos does not affect a command already running; a negative value is treated
          // as invalid below.
          int port = programNode.get()
                  .getAssignedPort(DATA_MODEL_IDENTIFIER);

          int preset = programNode.get()
                  .getAssignedPreset(DATA_MODEL_IDENTIFIER);

          // A fresh map is created per click, so each worker fills only its own parameters; Home,
          // Enable and Disable send it empty.
          LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

          if (elementType.equals("btnHome")){

            // The device command runs in doInBackground, off the event dispatch thread, so the UI
            // stays responsive while it waits.
            new SwingWorker<Void, Void>() {
              @Override
              public Void doInBackground() {

                  if(port<0){
                    // Swing dialogs belong on the event dispatch thread, so the invalid-port
                    // message is posted there instead of being shown from the worker thread.
                    EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                      JOptionPane.showMessageDialog(null,
                              localResources.getString("MESSAGES.INVALID_PORT.TEXT"),
                              localResources.getString("MESSAGES.INVALID_PORT.TITLE"),
                              JOptionPane.ERROR_MESSAGE);
                      }
                    });
                  } else {
                      installation.performDeviceCmd(port,"home",params,view);
                  }
                  return null;
              }
            }.execute();
          }
          else if (elementType.equals("btnEnable")){
              new SwingWorker<Void, Void>() {
                  @Override
                  public Void doInBackground() {

                      if(port<0){
                          EventQueue.invokeLater(new Runnable() {
                              @Override
                              public void run() {
                                  JOptionPane.showMessageDialog(null,
                                          localResources.getString("MESSAGES.INVALID_PORT.TEXT"),
                                          localResources.getString("MESSAGES.INVALID_PORT.TITLE"),
                                          JOptionPane.ERROR_MESSAGE);
                              }
                          });
                      } else {
                          installation.performDeviceCmd(port,"enable",params,view);
                      }
                      return null;
                  }
              }.execute();
          }
          else if (elementType.equals("btnDisable")){
              new SwingWorker<Void, Void>() {
                  @Override
                  public Void doInBackground() {

                      if(port<0){
                          EventQueue.invokeLater(new Runnable() {
                              @Override
                              public void run() {
                                  JOptionPane.showMessageDialog(null,
                                          localResources.getString("MESSAGES.INVALID_PORT.TEXT"),
                                          localResources.getString("MESSAGES.INVALID_PORT.TITLE"),
                                          JOptionPane.ERROR_MESSAGE);
                              }
                          });
                      } else {
                          installation.performDeviceCmd(port,"disable",params,view);
                      }
                      return null;
                  }
              }.execute();
          }
          else if (elementType.equals("btnGrip")){
              // Grip needs both a port and a preset. The port is checked first, so when both are
              // invalid only the port message appears.
              new SwingWorker<Void, Void>() {
                  @Override
                  public Void doInBackground() {

                      if(port<0){
                          EventQueue.invokeLater(new Runnable() {
                              @Override
                              public void run() {
                                  JOptionPane.showMessageDialog(null,
                                          localResources.getString("MESSAGES.INVALID_PORT.TEXT"),
                                          localResources.getString("MESSAGES.INVALID_PORT.TITLE"),
                                          JOptionPane.ERROR_MESSAGE);
                              }
                          });
                      } else if(preset<0){
                          EventQueue.invokeLater(new Runnable() {
                              @Override
                              public void run() {
                                  JOptionPane.showMessageDialog(null,
                                          localResources.getString("MESSAGES.INVALID_PRESET.TEXT"),
                                          localResources.getString("MESSAGES.INVALID_PRESET.TITLE"),
                                          JOptionPane.ERROR_MESSAGE);
                              }
                          });
                      }
                      else{
                          // The preset is sent as a decimal string under the key "preset"; for
                          // example, preset 3 becomes "3".
                          params.put("preset", String.format("%d",preset));
                          installation.performDeviceCmd(port,"grip",params,view);
                      }
                      return null;
                  }
              }.execute();
          }
          else if (elementType.equals("btnRelease")){
              new SwingWorker<Void, Void>() {
                  @Override
                  public Void doInBackground() {

                      if(port<0){
                          EventQueue.invokeLater(new Runnable() {
                              @Override
                              public void run() {
                                  JOptionPane.showMessageDialog(null,
                                          localResources.getString("MESSAGES.INVALID_PORT.TEXT"),
                                          localResources.getString("MESSAGES.INVALID_PORT.TITLE"),
                                          JOptionPane.ERROR_MESSAGE);
                              }
                          });
                      } else if(preset<0){
                          EventQueue.invokeLater(new Runnable() {
                              @Override
                              public void run() {
                                  JOptionPane.showMessageDialog(null,
                                          localResources.getString("MESSAGES.INVALID_PRESET.TEXT"),
                                          localResources.getString("MESSAGES.INVALID_PRESET.TITLE"),
                                          JOptionPane.ERROR_MESSAGE);
                              }
                          });
                      }
                      else {
                          // Release sends the same preset parameter as Grip before issuing its
                          // command.
                          params.put("preset", String.format("%d",preset));
                          installation.performDeviceCmd(port,"release",params,view);
                      }

                      return null;
                  }
              }.execute();
          }
          else{
              // Unknown button names are logged, and no worker is started.
              GriplinkLog.error(String.format("[GRIP][VIEW] Button Action: Invalid type '%s'", elementType));
          }
      }

      @Override
      public void processActionResult(ActionResult actionResult){

        // Show the result dialog on the event dispatch thread
        EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
          // A null result has no error text to show, so it is reported as a failed action with a
          // hint to check the connection.
          if(actionResult==null){

              JOptionPane.showMessageDialog(null,
              String.format("%s %s",
                      localResources.getString("MESSAGES.ACTION.FAILED.TEXT"),
                      localResources.getString("MESSAGES.CHECK_GRIPLINK_CONNECTION.TEXT")),
                      localResources.getString("MESSAGES.ACTION.FAILED.TITLE"),
                      JOptionPane.ERROR_MESSAGE);

          } else if(actionResult.status!=0){
              // A nonzero status shows the returned error message; status 0 counts as success and
              // shows no dialog.
              JOptionPane.showMessageDialog(null,
              String.format("%s %s",
                      localResources.getString("MESSAGES.ACTION.FAILED.TEXT"),
                      actionResult.errormsg),
              localResources.getString("MESSAGES.ACTION.FAILED.TITLE"),
              JOptionPane.ERROR_MESSAGE);
          }
        }});
      }

}
