/*
 * Stores a template, a tag and eight parameter values per node under keys prefixed
 * "setgripconfig", loads them into the view on openView, and emits one GL_SETGRIPCFG script call.
 * The constructor links the view and the contribution both ways, so the view's handlers can call
 * back into this object. Keypad callbacks check the entered text against each field's rules,
 * convert parameters between UI and stored form through the template scale, and write through
 * setters whose changes are recorded for undo. Port, preset and socket come from the inherited
 * base class. isDefined requires a port, a preset and a non-empty tag.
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
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.util.NumberStrings;
import com.torrelin.griplink.impl.common.util.ScriptText;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution;

import java.awt.EventQueue;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class GriplinkProgramNodeSetgripconfigContribution extends GriplinkProgramNodeCmdExtendedContribution implements ProgramNodeContribution{
	
	private final GriplinkProgramNodeSetgripconfigView view;
	/**
	 * Fetched once from the user-interface API and reused for every keypad and keyboard created
	 * here.
	 */
	private final KeyboardInputFactory keyboardFactory;
	
	/**
	 * Gives keys such as "setgripconfigTag" and "setgripconfigValueNewValue#3".
	 */
	private static final String DATA_MODEL_IDENTIFIER = "setgripconfig";

	public GriplinkProgramNodeSetgripconfigContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeSetgripconfigView view, DataModel model) {
		super(apiProvider, view, model);

		this.keyboardFactory = apiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();

		this.view = view;
		// Back-reference so the view's event handlers can reach this contribution.
		this.view.setContribution(this);
	}
	
	@Override
	public void openView() {
		restorePresetSelection(DATA_MODEL_IDENTIFIER);
		// The stored template number is used directly as the combobox position, so template
		// constants must equal their positions in that combobox.
		this.view.cobAssignedTemplate.setSelectedIndex(this.getAssignedTemplate(DATA_MODEL_IDENTIFIER));
		this.view.tefTag.setText(this.getTag(DATA_MODEL_IDENTIFIER));
		int template = this.getAssignedTemplate(DATA_MODEL_IDENTIFIER);
		// Each of the eight stored values is divided by the template scale and formatted for
		// display. Every listed template has scale 1.0, so a stored 12.5 is shown as 12.5.
		for (int paramIdx = 0; paramIdx < 8; paramIdx++) {
			Double valueTcmd = this.getParameterValue(DATA_MODEL_IDENTIFIER, paramIdx);
			Double valueUI = GriplinkProgramNodeSetgripconfigContribution.paramTcmdToUiByTemplate(valueTcmd, template);
			this.view.alTefParamValue.get(paramIdx).setText(NumberStrings.toUi(valueUI));
		}
		this.view.updateValueLabels(this.getAssignedTemplate(DATA_MODEL_IDENTIFIER));
		super.openView();
	}
	
	@Override
	public void closeView() {
		super.closeView();
	}
	
	@Override
	protected void triggerPresetLoad(int portId) {
		this.view.loadPresetsForSelectedPort(portId);
	}

	@Override
	public String getTitle() {
		String strTitle = this.localResources.getString("NODE.GRIPCFG.TITLE");
		return strTitle;
	}

	@Override
	public boolean isDefined() {
		// Negative port or preset values count as unassigned. Port 0, preset 2 and tag "A" make
		// the node defined; the same with tag "" does not.
		int assignedPort = this.getAssignedPort(DATA_MODEL_IDENTIFIER);
		int assignedPreset = this.getAssignedPreset(DATA_MODEL_IDENTIFIER);
		String tag = this.getTag(DATA_MODEL_IDENTIFIER);
		return assignedPort > -1 && assignedPreset > -1 && tag != null && !tag.isEmpty();
	}

	@Override
	public void generateScript(ScriptWriter writer) {
        String socketName = this.getSocketName(DATA_MODEL_IDENTIFIER);
        int assignedPort = this.getAssignedPort(DATA_MODEL_IDENTIFIER);
        int assignedPreset = this.getAssignedPreset(DATA_MODEL_IDENTIFIER);
		String rawTag = this.getTag(DATA_MODEL_IDENTIFIER);

		// Normalize tag for script
		String tagNorm = rawTag == null ? "" : rawTag.replace("'", "").replace("\"", "").replace("\\", "\\\\").replace("\n", " ");

		// Build 8-parameter array literal
        StringBuilder valueStr = new StringBuilder("[");
		// Builds "[v0,...,v7]" from the stored values, not the UI-scaled ones, each formatted by
		// NumberStrings.toUrScript.
		for (int i = 0; i < 8; i++) {
            if (i > 0) {
				valueStr.append(',');
			}
			Double tcmd = this.getParameterValue(DATA_MODEL_IDENTIFIER, i);
			valueStr.append(NumberStrings.toUrScript(tcmd));
		}
		valueStr.append(']');

		// Single call method-style
		writer.appendLine(String.format("GL_SETGRIPCFG(%d,%d,\"%s\",%s,\"%s\")",
			assignedPort,
			assignedPreset,
			ScriptText.esc(tagNorm),
			valueStr.toString(),
			socketName));
	}
	
	/**
	 * Every listed template and the default branch return 1.0, so conversion is currently the
	 * identity. An unknown template is logged as an error but still gets 1.0.
	 */
	public static Double getScaleFromTemplate(int template) {
		Double scale = 1.0;
		switch(template) {
			case GriplinkProgramNodeSetgripconfigView.TEMPLATE_GENERIC:
				scale = 1.0;
				break;
			case GriplinkProgramNodeSetgripconfigView.TEMPLATE_TORRELIN_IOL:
				scale = 1.0;
				break;
			case GriplinkProgramNodeSetgripconfigView.TEMPLATE_TORRELIN_WPG:
				scale = 1.0;
				break;
			case GriplinkProgramNodeSetgripconfigView.TEMPLATE_VACPICKER_GENERIC:
				scale = 1.0;
				break;
			default:
				// Invalid template
				GriplinkLog.error(String.format("[SETGRIPCFG][CONTRIBUTION] Invalid template: %d", template));
				scale = 1.0;
				break;
		}
		return scale;
	}
	
	/**
	 * The inverse of paramUiToTcmdByTemplate: the UI value is the stored value divided by the
	 * scale, so a scale of 2 would show a stored 10 as 5.
	 */
	public static Double paramTcmdToUiByTemplate(Double param, int template) {
		Double scale = GriplinkProgramNodeSetgripconfigContribution.getScaleFromTemplate(template);
		return (param / scale);
	}
	
	/**
	 * The stored value is the UI value times the scale; with scale 1.0 an entry of 4.2 is stored
	 * as 4.2.
	 */
	public static Double paramUiToTcmdByTemplate(Double param, int template) {
		Double scale = GriplinkProgramNodeSetgripconfigContribution.getScaleFromTemplate(template);
		return (param * scale);
	}

	/** *********************** PERSISTANCE ************************ **/

	public int getAssignedTemplate(String prefix) {
		String key = String.format("%sValueTemplate", prefix);
		// A node without a stored template reports TEMPLATE_TORRELIN_IOL.
		return this.dataModel.get(key, GriplinkProgramNodeSetgripconfigView.TEMPLATE_TORRELIN_IOL);
	}

	public void setAssignedTemplate(String prefix, final int template) {
		final String key = String.format("%sValueTemplate", prefix);
		// Writing inside recordChanges makes the change a single step for PolyScope's undo/redo.
		this.programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
			@Override
			public void executeChanges() {
				dataModel.set(key, template);
			}
		});
	}

	public String getTag(String prefix) {
		String key = String.format("%sTag", prefix);
		// An unset tag reads as "", which isDefined treats as undefined.
		return this.dataModel.get(key, "");
	}

	public void setTag(String prefix, final String tag) {
		final String key = String.format("%sTag", prefix);
		this.programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
			@Override
			public void executeChanges() {
				dataModel.set(key, tag);
			}
		});
	}

	/**
	 * The index is formatted into the key, for example "setgripconfigValueNewValue#0"; an unset
	 * slot reads 0.0.
	 */
	public double getParameterValue(String prefix, int index) {
		String key = String.format("%sValueNewValue#%d", prefix, index);
		return this.dataModel.get(key, 0.0);
	}

	public void setParameterValue(String prefix, final int index, final double value) {
		final String key = String.format("%sValueNewValue#%d", prefix, index);
		this.programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
			@Override
			public void executeChanges() {
				dataModel.set(key, value);
			}
		});
	}

	/** *********************** KEYBOARD (KEYPAD) ************************ **/

	public KeyboardTextInput keyboardInitText(String initialValue) {
		KeyboardTextInput keyboardInput = this.keyboardFactory.createStringKeyboardInput();
		keyboardInput.setInitialValue(initialValue);
		return keyboardInput;
	}
	
	public KeyboardNumberInput<Double> keyboardInitDouble(double initialValue) {
		KeyboardNumberInput<Double> keyboardInput = this.keyboardFactory.createDoubleKeypadInput();
		keyboardInput.setInitialValue(initialValue);
		return keyboardInput;
	}

	public KeyboardInputCallback<String> keyboardICbTextfieldString(final JTextField tefCallback) {
		return new KeyboardInputCallback<String>() {
			@Override
			public void onOk(String inputVal) {
				// The field name is split at '#' into type and index, as in "tefTag#0". A name
				// without '#' throws, is logged, and returns after the text has already been set.
				int elementIdx = -1;
				tefCallback.setText(String.valueOf(inputVal));

				String elementName = tefCallback.getName();
				String elementType;
				try {
					elementType = elementName.split("#")[0];
					elementIdx = Integer.valueOf(elementName.split("#")[1]);
				} catch (Exception exc) {
					GriplinkLog.logException(exc, "Failed to get element type and/or index");
					return;
				}

				if (elementIdx >= 0) {
					if (elementType.equals("tefTag")) {
						// Input longer than 32 characters leaves the field showing its first 32
						// characters, without calling setTag.
						if (inputVal.length() > 32) {
							tefCallback.setText(inputVal.substring(0, 32));
							// The dialog is queued on the Swing event thread with invokeLater
							// instead of being shown inside the callback.
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(null, localResources.getString("MESSAGES.INVALID_TAG_LEN.TEXT"),
											localResources.getString("MESSAGES.INVALID_TAG_LEN.TITLE"), JOptionPane.WARNING_MESSAGE);
								}
							});
						} else if (inputVal.matches("^[a-zA-Z0-9\\-_\\*\\+\\#\\%\\/\\<\\>\\: ]{0,32}$")) {
							tefCallback.setText(inputVal);
							setTag(DATA_MODEL_IDENTIFIER, inputVal);
						} else {
							// On rejection the field reverts to the stored tag, so the field and
							// the model agree again.
							tefCallback.setText(getTag(DATA_MODEL_IDENTIFIER));
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(null, localResources.getString("MESSAGES.INVALID_TAG.TEXT"),
											localResources.getString("MESSAGES.INVALID_TAG.TITLE"), JOptionPane.ERROR_MESSAGE);
								}
							});
							GriplinkLog.error(String.format("[SETGRIPCFG][CONTRIBUTION][HANDLER] Invalid tag string entered: %s", inputVal));
						}
					} else {
						GriplinkLog.error(String.format("[SETGRIPCFG][CONTRIBUTION][HANDLER] KeyboardInput event handler: Unhandled element type '%s'", elementType));
					}
				} else {
					GriplinkLog.error(String.format("[SETGRIPCFG][CONTRIBUTION][HANDLER] KeyboardInput event handler: Element index %d out of range", elementIdx));
				}
			}
		};
	}

	public KeyboardInputCallback<Double> keyboardICbTextfieldDouble(final JTextField tefCallback) {
		return new KeyboardInputCallback<Double>() {
			@Override
			public void onOk(Double inputVal) {
				int elementIdx = -1;
				// The index after '#' becomes the parameter slot, so "tefParamValue#3" writes slot
				// 3.
				String elementName = tefCallback.getName();
				String elementType;
				try {
					elementType = elementName.split("#")[0];
					elementIdx = Integer.valueOf(elementName.split("#")[1]);
				} catch (Exception exc) {
					GriplinkLog.logException(exc, "Failed to get element type and/or index");
					return;
				}

				if (elementIdx >= 0) {
					// The template is read on each OK, so the conversion uses the template
					// selected at that moment.
					int template = getAssignedTemplate(DATA_MODEL_IDENTIFIER);
					if (elementType.equals("tefParamValue")) {
						Double uiVal = inputVal;
						Double valueTcmd = GriplinkProgramNodeSetgripconfigContribution.paramUiToTcmdByTemplate(uiVal, template);
						setParameterValue(DATA_MODEL_IDENTIFIER, elementIdx, valueTcmd);
						// The stored value is converted back and reformatted, so the field shows
						// the normalized text rather than the raw entry.
						Double valueUi = GriplinkProgramNodeSetgripconfigContribution.paramTcmdToUiByTemplate(valueTcmd, template);
						tefCallback.setText(NumberStrings.toUi(valueUi));
					} else {
						GriplinkLog.error(String.format("[SETGRIPCFG][CONTRIBUTION][HANDLER] KeyboardInput event handler: Unhandled element type '%s'", elementType));
					}
				} else {
					GriplinkLog.error(String.format("[SETGRIPCFG][CONTRIBUTION][HANDLER] KeyboardInput event handler: Element index %d out of range", elementIdx));
				}
			}
		};
	}

	@Override
	protected String getPrefix() {
		// Gives the inherited base class the same key prefix used by the methods here.
		return DATA_MODEL_IDENTIFIER;
	}
}
