package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.util.NumberStrings;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution;

import java.util.Locale;

import javax.swing.JTextField;

// <editor-fold defaultstate="collapsed" desc="ProgramNodeContribution">
public class GriplinkProgramNodeFlexreleaseContribution extends GriplinkProgramNodeCmdExtendedContribution implements ProgramNodeContribution {
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Properties">
    // <editor-fold defaultstate="collapsed" desc="Program Nodes">
    private final GriplinkProgramNodeFlexreleaseView view;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Factories">
    private final KeyboardInputFactory keyboardFactory;
    // </editor-fold>
// </editor-fold>



// <editor-fold defaultstate="collapsed" desc="Constants">
    // <editor-fold defaultstate="collapsed" desc="Data Model">    
    private static final String DATA_MODEL_IDENTIFIER = "flexrelease";
    // </editor-fold>
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Init Contribution">
    // <editor-fold defaultstate="collapsed" desc="Contructors">
    /**
     * Initializes this contribution.
     * @param apiProvider Provides methods to access the API of Polyscope.
     * @param view View of this contribution.
     * @param dataModel Data model of this contribution.
     */
    public GriplinkProgramNodeFlexreleaseContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeFlexreleaseView view, DataModel dataModel) {
        // Called first: the dataModel, programAPI and localResources fields used below belong to
        // the base contribution.
        super(apiProvider, view, dataModel);

        // Init factories

        this.keyboardFactory = apiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();

        // Store components

        this.view = view;
        // Registers this contribution with the view once the keyboard factory is set, so calls
        // coming from the view reach a fully built object.
        this.view.setContribution(this);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="View">
    @Override
    public void openView() {
        // <editor-fold defaultstate="collapsed" desc="Set values">
        // Set current position
        this.view.tefPosition.setText(NumberStrings.toUi(getPositionValue(DATA_MODEL_IDENTIFIER)));

        // Set current speed
        this.view.tefSpeed.setText(NumberStrings.toUi(getSpeedValue(DATA_MODEL_IDENTIFIER)));

        // Set current acceleration
        this.view.tefAcceleration.setText(NumberStrings.toUi(getAccelerationValue(DATA_MODEL_IDENTIFIER)));

        // Tool-IO-specific UI labels
        boolean toolIOMode = isToolIOMode();
        // In tool I/O mode, the speed and acceleration headers use the ".FLEXGRIP" variants of the
        // keys.
        String speedKey = toolIOMode ?
            "NODE.FLEXRELEASE.LABELS.SPEED_INPUT.TEXT.FLEXGRIP" :
            "NODE.FLEXRELEASE.LABELS.SPEED_INPUT.TEXT";
        String accelKey = toolIOMode ?
            "NODE.FLEXRELEASE.LABELS.ACCELERATION_INPUT.TEXT.FLEXGRIP" :
            "NODE.FLEXRELEASE.LABELS.ACCELERATION_INPUT.TEXT";
        // The header and hint labels may not exist yet; each update is skipped while its field is
        // null.
        if (view.lblSpeedHeader != null) {
            view.lblSpeedHeader.setText(localResources.getString(speedKey));
        }
        if (view.lblAccelerationHeader != null) {
            view.lblAccelerationHeader.setText(localResources.getString(accelKey));
        }
        if (view.lblHints != null) {
            // Tool I/O mode shows the range hint above the acceleration hint; otherwise only the
            // acceleration hint is shown. The <html> wrapper lets the label show separate
            // paragraphs.
            if (toolIOMode) {
                String rangeHint = localResources.getString("NODE.FLEXRELEASE.EXPLANATION.HINTS.TOOLIO");
                String accHint = localResources.getString("NODE.FLEXRELEASE.EXPLANATION.HINTS.ACC.TOOLIO");
                view.lblHints.setText(String.format("<html><p>%s</p><p>%s</p></html>", rangeHint, accHint));
            } else {
                String accHint = localResources.getString("NODE.FLEXRELEASE.EXPLANATION.HINTS.ACC");
                view.lblHints.setText(String.format("<html><p>%s</p></html>", accHint));
            }
        }

        // Set do_block checkbox
        view.chbDoBlock.setSelected(getDoBlockEnabled(DATA_MODEL_IDENTIFIER));
        // </editor-fold>

        super.openView();
    }

    @Override
    public void closeView() {
        super.closeView();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Node Title">
    @Override
    public String getTitle() {
        String strTitle = localResources.getString("NODE.FLEXRELEASE.TITLE");

        return strTitle;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="isDefined()">
    @Override
    public boolean isDefined() {
        // Defined only with a non-negative port, a speed above zero and a non-negative
        // acceleration; position is not checked. Speed defaults to 0.0, so a new node stays
        // undefined until a speed is entered. The keypad accepts 0 for speed, which is stored but
        // still leaves the node undefined.
        int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
        double speed = getSpeedValue(DATA_MODEL_IDENTIFIER);
        double acceleration = getAccelerationValue(DATA_MODEL_IDENTIFIER);

        return (assignedPort >= 0) && (speed > 0) && (acceleration >= 0);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="generateScript()">
    @Override
    public void generateScript(ScriptWriter writer) {
        // Get socket name
        String socketName = getSocketName(DATA_MODEL_IDENTIFIER);

        // Get flexgrip port number
        int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);

        // Get current position
        double position = getPositionValue(DATA_MODEL_IDENTIFIER);

        // Get current speed
        double speed = getSpeedValue(DATA_MODEL_IDENTIFIER);

        // Get current acceleration
        double acceleration = getAccelerationValue(DATA_MODEL_IDENTIFIER);

        // Get do_block enabled
        boolean doBlockEnabled = getDoBlockEnabled(DATA_MODEL_IDENTIFIER);
        // The script call takes do_block as 1 or 0. Arguments go in the order port, position,
        // speed, acceleration, do_block, then the quoted socket name. Locale.US keeps the %d
        // digits ASCII whatever the default locale is.
        int doBlockInt = doBlockEnabled ? 1 : 0;

        // Write command script
        writer.appendLine(String.format(
            Locale.US,
            "GL_FLEXRELEASE(%d,%s,%s,%s,%d,\"%s\")",
            assignedPort,
            NumberStrings.toUrScript(position),
            NumberStrings.toUrScript(speed),
            NumberStrings.toUrScript(acceleration),
            doBlockInt,
            socketName
        ));
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Set / Get Values">
    // <editor-fold defaultstate="collapsed" desc="Position">
    /**
     * Get position value.
     * @param prefix Prefix for data model key.
     * @return Position value which was previously stored in the data model.
     */
    public double getPositionValue(String prefix) {
        // Get data model key
        String key = String.format("%sPosition", prefix);

        // Read value from data model, defaulting to 0.0
        return Double.valueOf(this.dataModel.get(key, 0.0));
    }

    /**
     * Set position value.
     * @param prefix Prefix for data model key.
     * @param position Position value.
     */
    public void setPositionValue(String prefix, final double position) {
        // Get data model key
        final String key = String.format("%sPosition", prefix);

        // Set data model key
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                // Runs inside recordChanges so the edit is one undo step. With
                // DATA_MODEL_IDENTIFIER the key is "flexreleasePosition".
                GriplinkProgramNodeFlexreleaseContribution.this.dataModel.set(key, position);
            }
        });
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Speed">
    /**
     * Get speed value.
     * @param prefix Prefix for data model key.
     * @return Speed value from data model.
     */
    public double getSpeedValue(String prefix) {
        // Get data model key
        String key = String.format("%sSpeed", prefix);

        // Read value from data model, defaulting to 0.0
        return Double.valueOf(this.dataModel.get(key, 0.0));
    }

    /**
     * Set speed value.
     * @param prefix Prefix for data model key.
     * @param speed Speed value.
     */
    public void setSpeedValue(String prefix, final double speed) {
        // Get data model key
        final String key = String.format("%sSpeed", prefix);

        // Set data model key
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                // Undoable like the position setter; the key is "flexreleaseSpeed".
                GriplinkProgramNodeFlexreleaseContribution.this.dataModel.set(key, speed);
            }
        });
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Acceleration">
    /**
     * Get acceleration value.
     * @param prefix Prefix for data model key.
     * @return Acceleration value from data model.
     */
    public double getAccelerationValue(String prefix) {
        // Get data model key
        String key = String.format("%sAcceleration", prefix);

        // Read value from data model, defaulting to 0.0
        return Double.valueOf(this.dataModel.get(key, 0.0));
    }

    /**
     * Set acceleration value.
     * @param prefix Prefix for data model key.
     * @param acceleration Acceleration value.
     */
    public void setAccelerationValue(String prefix, final double acceleration) {
        // Get data model key
        final String key = String.format("%sAcceleration", prefix);

        // Set data model key
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                // Undoable like the position setter; the key is "flexreleaseAcceleration".
                GriplinkProgramNodeFlexreleaseContribution.this.dataModel.set(key, acceleration);
            }
        });
    }
    // </editor-fold>
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Keyboard Input">
    // <editor-fold defaultstate="collapsed" desc="Double">
    public KeyboardNumberInput<Double> keyboardInitDouble(double initialValue) {
        // A new keypad is created on each call, starting at initialValue.
        KeyboardNumberInput<Double> keyboardInput;

        // Create double Keypad
        keyboardInput = this.keyboardFactory.createDoubleKeypadInput();
        // Set current value as initial value
        keyboardInput.setInitialValue(initialValue);

        return keyboardInput;
    }

    /**
     * The callback works only for fields named "type#index": "tefSpeed#0" gives type "tefSpeed"
     * and index 0.
     */
    public KeyboardInputCallback<Double> keyboardICbTextfieldDouble(final JTextField tefCallback) {
        //<editor-fold defaultstate="collapsed" desc="Input Callback">
        KeyboardInputCallback<Double> keyboardICb = new KeyboardInputCallback<Double>() {
            @Override
            public void onOk(Double inputVal) {
                // Declare callback textfield properties
                int elementIdx = -1;
                String elementName = "---";
                String elementType = "---";

                // Get callback textfield properties
                elementName = tefCallback.getName();
                try {
                    // Split callback textfield properties
                    elementType = elementName.split("#")[0];
                    // A name without '#', or with a non-integer index, throws here. The value is
                    // then dropped, and both field and model stay unchanged.
                    elementIdx = Integer.valueOf(elementName.split("#")[1]);
                } catch (Exception exc) {
                    GriplinkLog.logException(exc, "Failed to get element type and/or index");
                    return;
                }
                
                // Event handle callback textfield index
                if (elementIdx >= 0) {
                    // Position is shown and stored as entered. Speed and acceleration below reject
                    // only negatives, restoring the field from the model, so 0 is accepted.
                    if (elementType.equals("tefPosition")) {

                        // Set textfield text
                        tefCallback.setText(NumberStrings.toUi(inputVal));
                        // Set position value in data model
                        GriplinkProgramNodeFlexreleaseContribution.this.setPositionValue(DATA_MODEL_IDENTIFIER, inputVal);
                    } else if (elementType.equals("tefSpeed")) {
                        // If speed is negative, reset to current speed value
                        if (inputVal < 0) {
                            // Set textfield to current speed
                            tefCallback.setText(NumberStrings.toUi(getSpeedValue(DATA_MODEL_IDENTIFIER)));
                        } else {
                            // Set textfield text
                            tefCallback.setText(NumberStrings.toUi(inputVal));

                            // Set speed value in data model
                            GriplinkProgramNodeFlexreleaseContribution.this.setSpeedValue(DATA_MODEL_IDENTIFIER, inputVal);
                        }
                    } else if (elementType.equals("tefAcceleration")) {
                        // If acceleration is negative, reset to current acceleration value
                        if (inputVal < 0) {
                            // Set textfield to current acceleration
                            tefCallback.setText(NumberStrings.toUi(getAccelerationValue(DATA_MODEL_IDENTIFIER)));
                        } else {
                            // Set textfield text
                            tefCallback.setText(NumberStrings.toUi(inputVal));

                            // Set acceleration value in data model
                            GriplinkProgramNodeFlexreleaseContribution.this.setAccelerationValue(DATA_MODEL_IDENTIFIER, inputVal);
                        }
                    } else {
                        // Any other type is logged and nothing is stored.
                        GriplinkLog.error(String.format("[Flexrelease][Contribution] KeyboardInput event handler: Unhandled element type '%s'", elementType));
                    }
                } else {
                    // Reached only for a negative index; the entered value is discarded.
                    GriplinkLog.error(String.format("[Flexrelease][Contribution] KeyboardInput event handler: Element index %d out of range", elementIdx));
                }
            }
        };
        //</editor-fold>

        return keyboardICb;
    }
    // </editor-fold>
    // </editor-fold>
// </editor-fold>


// <editor-fold defaultstate="collapsed" desc="Overrides">
    // <editor-fold defaultstate="collapsed" desc="getPrefix()">
    /**
     * Get the data model prefix for this contribution.
     * @return The data model prefix for this contribution.
     */
    @Override
    protected String getPrefix() {
        // This is the same identifier as the keys used in this class, so base-class keys and these
        // keys share the "flexrelease" prefix.
        return DATA_MODEL_IDENTIFIER;
    }
    // </editor-fold>
// </editor-fold>
}
