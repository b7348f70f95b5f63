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
import com.torrelin.griplink.impl.program.api.ValueOption;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution;

import java.util.Locale;

import javax.swing.JTextField;

/**
 * Contribution for the set-value node. It stores the value index and the setpoint under
 * "setvalue"-prefixed keys and emits one GL_SETVAL script line.
 */
public class GriplinkProgramNodeSetValueContribution extends GriplinkProgramNodeCmdExtendedContribution implements ProgramNodeContribution{
    /** View and GUI related references */
    private final GriplinkProgramNodeSetValueView view;
    private final KeyboardInputFactory keyboardFactory;

    private static final String DATA_MODEL_IDENTIFIER = "setvalue";

    public GriplinkProgramNodeSetValueContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeSetValueView view, DataModel model){
        super(apiProvider, view, model);

        // get a factory for the keyboard input
        this.keyboardFactory = apiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();

        // store a handle to the view
        this.view = view;
        // Gives the view a back-reference so its listeners can reach this contribution.
        this.view.setContribution(this);
    }


    @Override
    public void openView(){
        // restore user inputs and selection values from the data model
        this.restoreValueIndexSelection(GriplinkProgramNodeSetValueContribution.DATA_MODEL_IDENTIFIER);
        // The setpoint is shown in UI format and is not written back to the data model here.
        this.view.tefSetvalue.setText(NumberStrings.toUi(this.getSetvalue(GriplinkProgramNodeSetValueContribution.DATA_MODEL_IDENTIFIER)));
        super.openView();
    }

    @Override
    public void closeView(){
        super.closeView();
    }

    /**
     * Set the title of the node in the program tree view
     */
    @Override
    public String getTitle(){
        String strTitle = this.localResources.getString("NODE.SETVALUE.TITLE");
        return strTitle;
    }

    /**
     * Return 'true' when this node is defined, i.e. if a port and valueIndex have been selected
     */
    @Override
    public boolean isDefined() {
        int assignedPort = this.getAssignedPort(GriplinkProgramNodeSetValueContribution.DATA_MODEL_IDENTIFIER);
        int valueIndex = this.getValueIndexValue(GriplinkProgramNodeSetValueContribution.DATA_MODEL_IDENTIFIER);

        // Both getters return -1 when nothing is stored, so a new node stays undefined until a
        // port and a value index are chosen. The setpoint does not affect this check.
        if( (assignedPort > -1) && (valueIndex > -1) ){
            return true;
        }
        return false;
    }

    /**
     * This method generates the script for the node with all its configuration settings
     */
    @Override
    public void generateScript(ScriptWriter writer) {
        String cmdStr;
        String socketName = this.getSocketName(GriplinkProgramNodeSetValueContribution.DATA_MODEL_IDENTIFIER);
        int assignedPort = this.getAssignedPort(GriplinkProgramNodeSetValueContribution.DATA_MODEL_IDENTIFIER);
        int valueIndex = this.getValueIndexValue(GriplinkProgramNodeSetValueContribution.DATA_MODEL_IDENTIFIER);
        double setvalue = this.getSetvalue(GriplinkProgramNodeSetValueContribution.DATA_MODEL_IDENTIFIER);

        // Locale.US keeps the integer formatting independent of the UI locale, and the setpoint
        // goes through toUrScript instead of %f. With port 1 and index 2 the line starts with
        // GL_SETVAL(1,2,.
        cmdStr = String.format(Locale.US, "GL_SETVAL(%d,%d,%s,\"%s\")", assignedPort, valueIndex, NumberStrings.toUrScript(setvalue), socketName);
        writer.appendLine(cmdStr);
    }


    /**
     * Set/Get the valueIndex of the selected setvalue
     */
    public int getValueIndexValue(String prefix){
        // The key is the prefix plus "ValueIndex", e.g. "setvalueValueIndex". The default is -1
        // when the key is absent.
        String key = String.format("%sValueIndex", prefix);
        return Integer.valueOf(this.dataModel.get(key, -1));
    }

    public void setValueIndexValue(String prefix, final int index) {
        final String key = String.format("%sValueIndex", prefix);
        // The write happens inside recordChanges so it can be undone as one step.
        this.programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                GriplinkProgramNodeSetValueContribution.this.dataModel.set(key, index);
            }
        });
    }

    /**
     * Set/Get the absolute setvalue of the selected setvalue
     */
    public double getSetvalue(String prefix){
        // The key is e.g. "setvalueSetvalue". The default is 0.0 when the key is absent.
        String key = String.format("%sSetvalue", prefix);
        return Double.valueOf(this.dataModel.get(key, 0.0) );
    }

    public void setSetvalue(String prefix, final double setvalue) {
        final String key = String.format("%sSetvalue", prefix);
        this.programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                GriplinkProgramNodeSetValueContribution.this.dataModel.set(key, setvalue);
            }
        });
    }

    /**
     * Create and return a keyboard input for double values with an initial value
     */
    public KeyboardNumberInput<Double> keyboardInitDouble(double initialValue){
        KeyboardNumberInput<Double> keyboardInput = this.keyboardFactory.createDoubleKeypadInput();
        keyboardInput.setInitialValue(initialValue);
        return keyboardInput;
    }

    /**
     * Callback for handling the values from the KeyboardInputCallback which is bound to a GUI element.
     *
     * @param tefCallback   The textfield which has been involved from the keyboard input
     */
    public KeyboardInputCallback<Double> keyboardICbTextfieldDouble(final JTextField tefCallback){
        return new KeyboardInputCallback<Double>() {

            @Override
            public void onOk(Double inputVal) {
                int elementIdx = -1;
                String elementName = "---";
                String elementType = "---";

                // The name is expected as "tefSetvalue#<n>". A null name, or one without '#',
                // throws; the exception is logged and the input is dropped without being stored.
                elementName = tefCallback.getName();
                try {
                    elementType = elementName.split("#")[0];
                    elementIdx = Integer.valueOf(elementName.split("#")[1]);
                } catch (Exception exc){
                    GriplinkLog.logException(exc, "Failed to get element type and/or index");
                    return;
                }

                // A negative index is rejected and nothing is stored.
                if (elementIdx >= 0) {
                    if (elementType.equals("tefSetvalue")) {
                        // The field text and the data model are both updated, so the view matches
                        // the stored value.
                        tefCallback.setText(NumberStrings.toUi(inputVal));
                        GriplinkProgramNodeSetValueContribution.this.setSetvalue(GriplinkProgramNodeSetValueContribution.DATA_MODEL_IDENTIFIER, inputVal);
                    } else {
                        GriplinkLog.error("[SETVALUE][HANDLER] KeyboardInput handler: Unhandled element type '" + elementType + "'");
                    }
                } else {
                    GriplinkLog.error("[SETVALUE][HANDLER] KeyboardInput handler: Element index " + elementIdx + " out of range");
                }

            }
        };
    }

    /**
     * This method restores the valueIndex list box to the last saved valueIndex value.
     */
    protected void restoreValueIndexSelection(String prefix){
        // The match uses ValueOption.getValueIndex, not the list position, because the stored
        // index need not equal a combo box position.
        int savedValueIndex = this.getValueIndexValue(prefix);

        // loop over the valueIndex list box and set the index accordingly
        for(int i = 0; i < this.view.cobValueIndex.getItemCount(); i++){
            ValueOption option = this.view.cobValueIndex.getItemAt(i);
            if(option != null && option.getValueIndex() == savedValueIndex) {
                this.view.cobValueIndex.setSelectedIndex(i);
                return;
            }
        }

        // fallback, select first valueIndex
        if(this.view.cobValueIndex.getItemCount() > 0) {
            this.view.cobValueIndex.setSelectedIndex(0);
        }
    }

    @Override
    protected String getPrefix(){
        return GriplinkProgramNodeSetValueContribution.DATA_MODEL_IDENTIFIER;
    }

}
