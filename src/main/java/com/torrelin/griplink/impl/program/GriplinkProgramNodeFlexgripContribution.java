/*
 * Program node contribution for a Flexgrip command. It stores position, force, speed and
 * acceleration in the data model under keys built from the "flexgrip" prefix plus a field name.
 * openView copies these values, along with the port and block flag read through the base class,
 * into the view's fields and labels. generateScript emits one GL_FLEXGRIP call from the same
 * values. Keypad callbacks created here check each typed value and write it back through setters
 * that record undoable changes, so the view and the script always see the same keys.
 */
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

public class GriplinkProgramNodeFlexgripContribution extends GriplinkProgramNodeCmdExtendedContribution implements ProgramNodeContribution {

	private final GriplinkProgramNodeFlexgripView	view;
	/**
	 * Taken once from the user interface API; it supplies the numeric keypads opened for the text
	 * fields.
	 */
	private final KeyboardInputFactory		keyboardFactory;

	private static final String	DATA_MODEL_IDENTIFIER = "flexgrip";


	public GriplinkProgramNodeFlexgripContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeFlexgripView view,
		DataModel model) {
		super(apiProvider, view, model);

		this.keyboardFactory = apiProvider.getUserInterfaceAPI().getUserInteraction()
		    .getKeyboardInputFactory();
		this.view = view;
		// Hands this contribution to the view so its controls can call back into it.
		this.view.setContribution(this);
	}

	@Override
	public void openView() {
		// update all UI elements from data model
		view.tefPosition.setText(NumberStrings.toUi(this.getPositionValue(DATA_MODEL_IDENTIFIER)));

		view.tefForce.setText(NumberStrings.toUi(this.getForceValue(DATA_MODEL_IDENTIFIER)));

		view.tefSpeed.setText(NumberStrings.toUi(this.getSpeedValue(DATA_MODEL_IDENTIFIER)));

		view.tefAcceleration.setText(NumberStrings.toUi(this.getAccelerationValue(DATA_MODEL_IDENTIFIER)));

		// ToolIO mode: use the ToolIO-specific header texts
		boolean toolIO = isToolIOMode();
		String speedHeaderKey = toolIO ? "NODE.FLEXGRIP.LABELS.SPEED_INPUT.TEXT.FLEXGRIP" : "NODE.FLEXGRIP.LABELS.SPEED_INPUT.TEXT";
		String accelHeaderKey = toolIO ? "NODE.FLEXGRIP.LABELS.ACCELERATION_INPUT.TEXT.FLEXGRIP" : "NODE.FLEXGRIP.LABELS.ACCELERATION_INPUT.TEXT";
		// Each label is null-checked, so a view without that label is left as it is.
		if (view.lblSpeedHeader != null) {
			view.lblSpeedHeader.setText(localResources.getString(speedHeaderKey));
		}
		if (view.lblAccelerationHeader != null) {
			view.lblAccelerationHeader.setText(localResources.getString(accelHeaderKey));
		}
		// Update hints line for the current mode; ToolIO mode adds a range hint
		if (view.lblHints != null) {
			if (toolIO) {
				String rangeCurrent = localResources.getString("NODE.FLEXGRIP.EXPLANATION.HINTS.TOOLIO");
				String accelHint = localResources.getString("NODE.FLEXGRIP.EXPLANATION.HINTS.ACC.TOOLIO");
				view.lblHints.setText(String.format("<html><p>%s</p><p>%s</p></html>", rangeCurrent, accelHint));
			}
			else {
				String accelHint = localResources.getString("NODE.FLEXGRIP.EXPLANATION.HINTS.ACC");
				view.lblHints.setText(String.format("<html><p>%s</p></html>", accelHint));
			}
		}

		// Shows the stored block flag; false when nothing is stored.
		view.chbDoBlock.setSelected(getDoBlockEnabled(DATA_MODEL_IDENTIFIER));

		super.openView();
	}

	@Override
	public void closeView() {
		super.closeView();
	}

	@Override
	public String getTitle() {

		String strTitle;

		strTitle = localResources.getString("NODE.FLEXGRIP.TITLE");

		return strTitle;
	}

	@Override
	public boolean isDefined() {

		// The node counts as defined only with a port of 0 or more, force and speed above zero,
		// and acceleration of zero or more. Position is not checked. On a fresh node, force and
		// speed read 0.0, so the node starts undefined.
		int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
		double force = getForceValue(DATA_MODEL_IDENTIFIER);
		double speed = getSpeedValue(DATA_MODEL_IDENTIFIER);
		double acceleration = getAccelerationValue(DATA_MODEL_IDENTIFIER);

		return (assignedPort >= 0) &&
			(force > 0.0) &&
			(speed > 0.0) &&
			(acceleration >= 0.0);
	}

	@Override
	public void generateScript(ScriptWriter writer) {

		String	assignedSocket = this.getSocketName(DATA_MODEL_IDENTIFIER);
		int     assignedPort   = this.getAssignedPort(DATA_MODEL_IDENTIFIER);
		double	position       = this.getPositionValue(DATA_MODEL_IDENTIFIER);
		double	force          = this.getForceValue(DATA_MODEL_IDENTIFIER);
		double	speed          = this.getSpeedValue(DATA_MODEL_IDENTIFIER);
		double	acceleration   = this.getAccelerationValue(DATA_MODEL_IDENTIFIER);
		
		// Values go through the script formatter here, not the UI formatter used in openView.
		String  posS           = NumberStrings.toUrScript(position);
		String  forceS         = NumberStrings.toUrScript(force);
		String  speedS         = NumberStrings.toUrScript(speed);
		String  accS           = NumberStrings.toUrScript(acceleration);
		
		boolean blockEnabled   = this.getDoBlockEnabled(DATA_MODEL_IDENTIFIER);
		// The script call takes the block flag as 1 or 0.
		int     iBlockEnabled  = (blockEnabled ? 1 : 0);

		// Locale.US keeps the integer fields in plain ASCII digits. For port 2, block on and
		// socket "s", the line reads GL_FLEXGRIP(2,<pos>,<force>,<speed>,<acc>,1,"s"), with the
		// four values in script format.
		writer.appendLine(String.format(
				Locale.US,
				"GL_FLEXGRIP(%d,%s,%s,%s,%s,%d,\"%s\")",
				assignedPort,
				posS,
				forceS,
				speedS,
				accS,
				iBlockEnabled, 
				assignedSocket
		));
	}

	/** Data model access */

	public double getPositionValue(String dataModelIdentifier) {
		// The key is the prefix plus the field name; "flexgrip" gives "flexgripPosition". A
		// missing key reads as 0.0.
		String key = String.format("%sPosition", dataModelIdentifier);

		return Double.valueOf(dataModel.get(key, 0.0));
	}

	public void setPositionValue(String dataModelIdentifier, final double position) {
		final String key = String.format("%sPosition", dataModelIdentifier);

        // Recorded through the undo/redo manager, so the change can be undone in the program
        // editor.
        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {

			@Override
			public void executeChanges() {
				dataModel.set(key, position);
			}
		});
	}

	public double getForceValue(String dataModelIdentifier) {
		String key = String.format("%sForce", dataModelIdentifier);

		// A missing force reads 0.0, which alone makes isDefined return false.
		return Double.valueOf(dataModel.get(key, 0.0));
	}

	public void setForceValue(String dataModelIdentifier, final double force) {
		final String key = String.format("%sForce", dataModelIdentifier);

        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {

			@Override
			public void executeChanges() {
				dataModel.set(key, force);
			}
		});
	}

	public double getSpeedValue(String dataModelIdentifier) {
		String key = String.format("%sSpeed", dataModelIdentifier);

		// A missing speed reads 0.0, which alone makes isDefined return false.
		return Double.valueOf(dataModel.get(key, 0.0));
	}

	public void setSpeedValue(String dataModelIdentifier, final double speed) {
		final String key = String.format("%sSpeed", dataModelIdentifier);

        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {

			@Override
			public void executeChanges() {
				dataModel.set(key, speed);
			}
		});
	}

	public double getAccelerationValue(String dataModelIdentifier) {
		String key = String.format("%sAcceleration", dataModelIdentifier);

		// A missing acceleration reads 0.0, which isDefined still accepts.
		return Double.valueOf(dataModel.get(key, 0.0));
	}

	public void setAccelerationValue(String dataModelIdentifier, final double acceleration) {
		// Same undoable write pattern as the other setters, using the "Acceleration" suffix.
		final String key = String.format("%sAcceleration", dataModelIdentifier);

        programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {

			@Override
			public void executeChanges() {
				dataModel.set(key, acceleration);
			}
		});
	}

	/** Keyboard input handlers */

	public KeyboardNumberInput<Double> keyboardInitDouble(double initialValue) {
		// A new keypad is created on every call, primed with the value passed in.
		KeyboardNumberInput<Double> keyboardInput = keyboardFactory.createDoubleKeypadInput();
		keyboardInput.setInitialValue(initialValue);

		return keyboardInput;
	}

	/**
	 * Builds a keypad callback tied to one text field, dispatching on the field's name in
	 * "type#index" form. An accepted value is shown in the field and stored. A negative force,
	 * speed or acceleration is rejected by redisplaying the stored value; position accepts any
	 * number.
	 */
	public KeyboardInputCallback<Double> keyboardICbTextfieldDouble(final JTextField tefCallback) {

		return new KeyboardInputCallback<Double>() {

			@Override
			public void onOk(Double inputVal) {
				int elementIdx = -1;
				String elementName = "---";
				String elementType = "---";
                

				elementName = tefCallback.getName();
				try {
					// A name without '#', a non-numeric index or a null name throws here; the
					// error is logged and the entry is discarded.
					elementType = elementName.split("#")[0];
					elementIdx = Integer.valueOf(elementName.split("#")[1]);
				}
				catch (Exception exc) {
                    GriplinkLog.logException(exc, "Failed to get element type and/or index");
					return;
				}

				// A negative index is refused with a logged error; only the type part decides
				// which value is written.
				if (elementIdx >= 0) {

                    if (elementType.equals("tefPosition")) {
                        tefCallback.setText(NumberStrings.toUi(inputVal));

                        setPositionValue(DATA_MODEL_IDENTIFIER, inputVal);
                    }
                    else if (elementType.equals("tefForce")) {
                        // For example, entering -5 redisplays the stored force unchanged; entering
                        // 0 is stored, but isDefined then reports the node as undefined.
                        if (inputVal < 0) {
                            tefCallback.setText(NumberStrings.toUi(getForceValue(DATA_MODEL_IDENTIFIER)));
                        }
                        else {
                            tefCallback.setText(NumberStrings.toUi(inputVal));

                            GriplinkProgramNodeFlexgripContribution.this.setForceValue(DATA_MODEL_IDENTIFIER, inputVal);
                        }
                    }
                    else if (elementType.equals("tefSpeed")) {
                        if (inputVal < 0) {
                            tefCallback.setText(NumberStrings.toUi(getSpeedValue(DATA_MODEL_IDENTIFIER)));
                        }
                        else {
                            tefCallback.setText(NumberStrings.toUi(inputVal));

                            GriplinkProgramNodeFlexgripContribution.this.setSpeedValue(DATA_MODEL_IDENTIFIER, inputVal);
                        }
                    }
                    else if (elementType.equals("tefAcceleration")) {
                        if (inputVal < 0) {
                            tefCallback.setText(NumberStrings.toUi(getAccelerationValue(DATA_MODEL_IDENTIFIER)));
                        }
                        else {
                            tefCallback.setText(NumberStrings.toUi(inputVal));

                            GriplinkProgramNodeFlexgripContribution.this.setAccelerationValue(DATA_MODEL_IDENTIFIER, inputVal);
                        }
				    }
                    else {
                        // An unknown type is logged, and nothing is written or shown.
                        GriplinkLog.error(String.format(
                            "[Flexgrip][Contribution] KeyboardInput event handler: Unhandled element type '%s'",
                            elementType
                        ));
                    }
                }
				else {
                    GriplinkLog.error(String.format(
                        "[Flexgrip][Contribution] KeyboardInput event handler: Element index %d out of range",
                        elementIdx
                    ));
                }
            }
		};
	}

	@Override
	protected String getPrefix() {
		// Returns the same prefix this class uses for its own keys.
		return DATA_MODEL_IDENTIFIER;
	}

}
