/*
 * Holds the settings of one Value/Wait program node in the node's DataModel, shows them in the
 * view, and turns them into URScript. The stored settings are port, value index, threshold, window
 * size, timeout, wait-mode flag and return variable, and every key starts with
 * DATA_MODEL_IDENTIFIER. openView loads the stored values into the view while view events are
 * suppressed, and isDefined checks them. generateScript emits either one GL_VALUE assignment or a
 * GL_WAITVAL call followed by that assignment. Keypad callbacks pick a setter from the name of the
 * text field. Each setter writes inside an undo/redo recording, so each edit becomes an undoable
 * step.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.ProgramAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.ur.urcap.api.domain.variable.Variable;
import com.ur.urcap.api.domain.variable.VariableModel;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.util.NumberStrings;
import com.torrelin.griplink.impl.program.api.ValueOption;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JTextField;

/**
 * Program node contribution for value commands (GL_WAITVAL, GL_VALUE).
 * 
 * Extends GriplinkProgramNodeCmdExtendedContribution with value-specific features:
 * - Value Index selection
 * - Return variable storage
 * - Wait Value mode (GL_WAITVAL + GL_VALUE)
 * - Value Only mode (GL_VALUE only)
 */
public class GriplinkProgramNodeWaitValueContribution extends GriplinkProgramNodeCmdExtendedContribution implements ProgramNodeContribution {

	/**
	 * The constructor registers this contribution with the view, so view events can call the
	 * setters below.
	 */
	private final GriplinkProgramNodeWaitValueView view;
	private final KeyboardInputFactory keyboardFactory;
	private final ProgramAPIProvider apiProvider;

	// Instance tracking for debug
	private final int instanceId;
	/**
	 * Identity hash codes appear only in debug log lines, to tell instances and models apart; they
	 * are not guaranteed unique.
	 */
	private final int dataModelId;

	/**
	 * Prefix for every DataModel key of this node; getPrefix returns it too, so the base class
	 * reads and writes the same keys.
	 */
	private static final String DATA_MODEL_IDENTIFIER = "waitvalue";

	/**
	 * Constructor
	 */
	public GriplinkProgramNodeWaitValueContribution(
			ProgramAPIProvider apiProvider, 
			GriplinkProgramNodeWaitValueView view, 
			DataModel model) {
		super(apiProvider, view, model);
		this.apiProvider = apiProvider;
		this.keyboardFactory = apiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();
		this.view = view;
		this.view.setContribution(this);
		
		// Track instance for debug
		this.instanceId = System.identityHashCode(this);
		this.dataModelId = System.identityHashCode(model);
		
		GriplinkLog.debug("[WAITVALUE][CTOR] Created contribution: instanceId=" + instanceId + ", dataModelId=" + dataModelId);
	}

	
	@Override
	public void openView() {
		// Suppress events while loading to avoid dragging values into the DataModel
		view.setSuppressEvents(true);
		// Events stay off while fields are filled, so that setText and setSelected do not fire
		// listeners that would write back into the DataModel; the finally block re-enables them
		// even if a restore step throws.
		try {
			// Restore Value Index selection based on instance-specific data model
			restoreValueIndexSelection(DATA_MODEL_IDENTIFIER);
			// Any failure while listing variables is ignored, so the view may keep an empty or
			// stale candidate list.
			try { view.loadVariableCandidates(listGlobalVariables()); } catch (Throwable ignore) {}

			// Apply instance-specific values to UI
			String rv = getReturnVariableName(DATA_MODEL_IDENTIFIER);
			GriplinkLog.debug("[WAITVALUE][openView] Restoring return variable: '" + rv + "'");
			view.setReturnVariable(rv != null ? rv : "");
			view.tefValueThreshold.setText(NumberStrings.toUi(getValueThresholdValue(DATA_MODEL_IDENTIFIER)));
			view.tefWindowSize.setText(NumberStrings.toUi(getWindowSizeValue(DATA_MODEL_IDENTIFIER)));
			// Timeout is an integer, so it is shown with String.valueOf and not through
			// NumberStrings.
			view.tefTimeout.setText(String.valueOf(getTimeoutValue(DATA_MODEL_IDENTIFIER)));
			// Restore Wait Mode checkbox state and parameters visibility
			if (view.chbWaitForValue != null) {
				// The checkbox state also decides whether the wait-only fields are visible.
				boolean waitMode = getWaitMode(DATA_MODEL_IDENTIFIER);
				view.chbWaitForValue.setSelected(waitMode);
				view.toggleWaitParametersVisibility(waitMode);
			}
		} finally {
			view.setSuppressEvents(false);
		}
		// Runs after events are re-enabled, so anything the base class updates can reach listeners
		// normally.
		super.openView();
	}


	@Override
	public void closeView() {
		super.closeView();
	}


	/**
	 * Title for program tree
	 */
	public String getTitle() {
		return localResources.getString("NODE.WAITVALUE.TITLE");
	}


	/**
	 * The node is defined when all required fields are set.
	 */
	public boolean isDefined() {
		// Defined means a port and value index are chosen (unset reads as -1) and a return
		// variable name is non-empty. For example, port 0, index 2 and variable "v" give true in
		// value-only mode. In wait mode, window size and timeout must also be non-negative, but
		// their defaults 0.0 and 0 already pass. The threshold is never checked.
		int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
		int valueIndex = getValueIndexValue(DATA_MODEL_IDENTIFIER);
		String returnVar = getReturnVariableName(DATA_MODEL_IDENTIFIER);
		boolean waitMode = getWaitMode(DATA_MODEL_IDENTIFIER);

		GriplinkLog.debug("[WAITVALUE][isDefined] assignedPort=" + assignedPort + 
				", valueIndex=" + valueIndex + 
				", returnVar='" + returnVar + 
				"', waitMode=" + waitMode);

		boolean commonDefined = assignedPort > -1 &&
				valueIndex > -1 &&
				returnVar != null && returnVar.length() > 0;

		if (waitMode) {
			double windowSize = getWindowSizeValue(DATA_MODEL_IDENTIFIER);
			int timeout = getTimeoutValue(DATA_MODEL_IDENTIFIER);
			boolean result = commonDefined && windowSize >= 0.0 && timeout >= 0;
			GriplinkLog.debug("[WAITVALUE][isDefined] WAITVAL mode, windowSize=" + windowSize + 
					", timeout=" + timeout + ", result=" + result);
			return result;
		}

		GriplinkLog.debug("[WAITVALUE][isDefined] VALUE mode, commonDefined=" + commonDefined);
		return commonDefined;
	}


	/**
	 * Generate the URScript code
	 */
	public void generateScript(ScriptWriter writer) {
		// Example: socket "s", port 1, index 0 and variable "v" in value-only mode give v =
		// GL_VALUE(1,0,"s"). In wait mode the same node first emits
		// GL_WAITVAL(1,0,th,win,timeout,"s") and then the same assignment.
		String socketName = getSocketName(DATA_MODEL_IDENTIFIER);
		int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
		int valueIndex = getValueIndexValue(DATA_MODEL_IDENTIFIER);
		String returnVar = getReturnVariableName(DATA_MODEL_IDENTIFIER);
		boolean waitMode = getWaitMode(DATA_MODEL_IDENTIFIER);

		if (!waitMode) {
			// Value Only mode: return_var = GL_VALUE(port, valueIndex, "socketName")
			String cmdStr = String.format(java.util.Locale.US,
					"GL_VALUE(%d,%d,\"%s\")",
					assignedPort, valueIndex, socketName);
			writer.assign(returnVar, cmdStr);
			GriplinkLog.debug(String.format("[WAITVALUE][SCRIPT] Generated VALUE-ONLY: %s = GL_VALUE(%d,%d,\"%s\")", 
					returnVar, assignedPort, valueIndex, socketName));
		} else {
			// Wait Value mode: Uses GL_WAITVAL(portId, valueIndex, threshold, windowSize, timeout, socketName)
			// then reads final value with GL_VALUE
			double windowSize = getWindowSizeValue(DATA_MODEL_IDENTIFIER);
			double valueThreshold = getValueThresholdValue(DATA_MODEL_IDENTIFIER);
			int timeout = getTimeoutValue(DATA_MODEL_IDENTIFIER);
			
			// Convert to URScript literals
			String winS = NumberStrings.toUrScript(windowSize);
			// Threshold and window size are preformatted by NumberStrings and placed with %s; the
			// threshold goes before the window size in the call, though it is read after it.
			String thS = NumberStrings.toUrScript(valueThreshold);
			
			// Generate: GL_WAITVAL(portId, valueIdx, threshold, windowSize, timeout, "socketName")
			writer.appendLine(String.format(java.util.Locale.US,
					"GL_WAITVAL(%d,%d,%s,%s,%d,\"%s\")",
					assignedPort,
					valueIndex,
					thS,
					winS,
					timeout,
					socketName));
			
			// Then read the final value: return_var = GL_VALUE(port, valueIndex, "socketName")
			writer.assign(returnVar, String.format(java.util.Locale.US,
					"GL_VALUE(%d,%d,\"%s\")",
					assignedPort, valueIndex, socketName));
			
			GriplinkLog.debug(String.format("[WAITVALUE][SCRIPT] Generated WAITVAL+VALUE: GL_WAITVAL then %s = GL_VALUE", returnVar));
		}
	}


	public int getValueIndexValue(String prefix) {
		String key = String.format("%sValueIndex", prefix);
		// -1 is returned when the key was never set and means that no value index is selected.
		int value = Integer.valueOf(dataModel.get(key, -1));
		GriplinkLog.debug(String.format("[WAITVALUE][getValueIndexValue] inst=%d, dm=%d, key='%s', value=%d", 
				instanceId, dataModelId, key, value));
		return value;
	}

	public void setValueIndexValue(String prefix, final int index) {
		final String key = String.format("%sValueIndex", prefix);
		GriplinkLog.debug(String.format("[WAITVALUE][setValueIndexValue] inst=%d, dm=%d, key='%s', value=%d", 
				instanceId, dataModelId, key, index));
		// Wrapping the write in recordChanges makes it one undo/redo step; the other setters below
		// follow the same pattern.
		programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
			public void executeChanges() { 
				dataModel.set(key, index); 
			}
		});
	}

	public double getValueThresholdValue(String prefix) {
		String key = String.format("%sValueThreshold", prefix);
		// Defaults to 0.0 when unset; keypad input stores any value here, negatives included.
		return Double.valueOf(dataModel.get(key, 0.0));
	}

	public void setValueThresholdValue(String prefix, final double valueThreshold) {
		final String key = String.format("%sValueThreshold", prefix);
		programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
			public void executeChanges() { 
				dataModel.set(key, valueThreshold); 
			}
		});
	}

	// Window size (GL_WAITVAL parameter 4). Defaults to 0.0.
	public double getWindowSizeValue(String prefix) {
		String key = String.format("%sWindowSize", prefix);
		return Double.valueOf(dataModel.get(key, 0.0));
	}

	public void setWindowSizeValue(String prefix, final double windowSize) {
		final String key = String.format("%sWindowSize", prefix);
		programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
			public void executeChanges() { 
				dataModel.set(key, windowSize); 
			}
		});
	}

	public int getTimeoutValue(String prefix) {
		String key = String.format("%sTimeout", prefix);
		// Defaults to 0 when unset; the keypad handler only stores non-negative values.
		return Integer.valueOf(dataModel.get(key, 0));
	}

	public void setTimeoutValue(String prefix, final int timeout) {
		final String key = String.format("%sTimeout", prefix);
		programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
			public void executeChanges() { 
				dataModel.set(key, timeout); 
			}
		});
	}
	
	// Wait Value mode checkbox state (true = waitValue mode, false = valueOnly mode)
	public void setWaitMode(String prefix, final boolean waitMode) {
		// This key uses an underscore separator, so the full key is "waitvalue_waitMode", unlike
		// keys such as "waitvalueTimeout".
		final String key = prefix + "_waitMode";
		programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
			public void executeChanges() {
				dataModel.set(key, waitMode);
			}
		});
	}
	
	public boolean getWaitMode(String prefix) {
		// Unset means false, so a new node starts in value-only mode.
		return dataModel.get(prefix + "_waitMode", false);
	}

	// Return variable storage
	@Override
	public void setReturnVariableName(String prefix, final String name) {
		final String key = prefix + "_returnVariable";
		GriplinkLog.debug("[WAITVALUE][setReturnVariableName] Setting key='" + key + "', value='" + name + "'");
		programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
			public void executeChanges() { 
				dataModel.set(key, name); 
			}
		});
	}

	@Override
	public String getReturnVariableName(String prefix) {
		String key = prefix + "_returnVariable";
		// When the key is unset, "" is returned, so isDefined fails until a name is stored.
		boolean isSet = dataModel.isSet(key);
		String value = "";
		if (isSet) {
			value = dataModel.get(key, "");
		}
		GriplinkLog.debug("[WAITVALUE][getReturnVariableName] key='" + key + "', isSet=" + isSet + ", value='" + value + "'");
		return value;
	}

	/**
	 * Requests a fresh variable list and pushes it to the UI.
	 * Failures are swallowed and do not propagate.
	 */
	public void requestVariableListRefresh() {
		try {
			view.loadVariableCandidates(listGlobalVariables());
		} catch (Throwable ignore) {
			// Swallow any unexpected exceptions
		}
	}

	/**
	 * Return a sorted list of variable names from the variable model.
	 * Defensive: never throws.
	 */
	private java.util.List<String> listGlobalVariables() {
		// Each variable is named by its display name, or by a reflective public getName() if that
		// is blank, or by String.valueOf if both fail. Names are trimmed, and blanks and
		// duplicates are dropped. The list is sorted in case-sensitive String order, so display
		// names " b", "a", "a" give ["a","b"]. Any failure returns Collections.emptyList(), which
		// cannot be modified.
		try {
			java.util.List<String> names = new java.util.ArrayList<String>();
			ProgramAPI p = this.apiProvider.getProgramAPI();
			VariableModel vm = p.getVariableModel();
			java.util.Collection<Variable> vars = vm.getAll();
			for (Variable v : vars) {
				String n = null;
				try { n = v.getDisplayName(); } catch (Throwable t) { /* ignore */ }
				if (n == null || n.trim().isEmpty()) {
					try {
						// The reflective lookup only finds public methods; a missing method or a
						// non-String result throws and is swallowed, so the next fallback applies.
						java.lang.reflect.Method m = v.getClass().getMethod("getName");
						Object id = m.invoke(v);
						n = (String) id;
					} catch (Throwable t2) { /* ignore */ }
				}
				if (n == null || n.trim().isEmpty()) {
					n = String.valueOf(v);
				}
				n = (n == null) ? "" : n.trim();
				if (!n.isEmpty() && !names.contains(n))
					names.add(n);
			}
			java.util.Collections.sort(names);
			return names;
		} catch (Throwable t) {
			return java.util.Collections.emptyList();
		}
	}


	/**
	 * Keyboard input init for integers
	 */
	public KeyboardNumberInput<Integer> keyboardInitInteger(int initialValue) {	  
		// Initialize and create textfield for keyboard
		KeyboardNumberInput<Integer> keyboardInput = keyboardFactory.createIntegerKeypadInput();
		// The keypad opens showing this value.
		keyboardInput.setInitialValue(initialValue);
		return keyboardInput;
	}


	/**
	 * Keyboard input init for doubles
	 */
	public KeyboardNumberInput<Double> keyboardInitDouble(double initialValue) {	  
		// Initialize and create textfield for keyboard
		KeyboardNumberInput<Double> keyboardInput = keyboardFactory.createDoubleKeypadInput();
		keyboardInput.setInitialValue(initialValue);
		return keyboardInput;
	}


	/**
	 * Keyboard input callback for integer values
	 */
	public KeyboardInputCallback<Integer> keyboardICbTextfieldInteger(final JTextField tefCallback) {	  
		// Expects the field name as "type#index", for example "tefTimeout#0", which gives type
		// "tefTimeout" and index 0. A null name, a missing '#' or a non-numeric index throws. That
		// exception is caught, logged, and the handler returns without changing anything.
		return new KeyboardInputCallback<Integer>() {		
			@Override
			public void onOk(Integer inputVal) {			
				int elementIdx = -1;
				String elementName = "---";
				String elementType = "---";
				
				elementName = tefCallback.getName();			
				try {
					elementType = elementName.split("#")[0];
					elementIdx = Integer.valueOf(elementName.split("#")[1]);
				} catch (Exception exc) {
					GriplinkLog.logException(exc, "Failed to get element type and/or index");
					return;
				}
				
				if (elementIdx >= 0) {
					// Timeout
					if (elementType.equals("tefTimeout")) {
						// A negative timeout is rejected: the field reverts to the stored value
						// and the model is not touched.
						if (inputVal < 0) {
							tefCallback.setText(String.format("%d", getTimeoutValue(DATA_MODEL_IDENTIFIER)));
						} else {
							// The field text is updated before the model write, so the view shows
							// the new value even before the undoable change is recorded.
							tefCallback.setText(String.format("%d", inputVal));
							setTimeoutValue(DATA_MODEL_IDENTIFIER, inputVal);
						}
					}
					// Error out on unhandled types
					else {
						GriplinkLog.error("[WAITVALUE][HANDLER] KeyboardInput handler: Unhandled element type '" + elementType + "'");
					}
				} else {
					GriplinkLog.error("[WAITVALUE][HANDLER] KeyboardInput handler: Element index " + elementIdx + " out of range");
				}		
			}
		};
	}


	/**
	 * Keyboard input callback for Double Values
	 */
	public KeyboardInputCallback<Double> keyboardICbTextfieldDouble(final JTextField tefCallback) {	  
		return new KeyboardInputCallback<Double>(){		
			@Override
			public void onOk(Double inputVal) {		
				int elementIdx = -1;
				String elementName = "---";
				String elementType = "---";
				
				elementName = tefCallback.getName();			
				try {
					elementType = elementName.split("#")[0];
					elementIdx = Integer.valueOf(elementName.split("#")[1]);
				} catch (Exception exc) {
					GriplinkLog.logException(exc, "Failed to get element type and/or index");
					return;
				}
				
				if (elementIdx >= 0) {
					// Value Threshold
					if (elementType.equals("tefValueThreshold")) {
						// The threshold is stored as entered, with no range check.
						tefCallback.setText(NumberStrings.toUi(inputVal));
						setValueThresholdValue(DATA_MODEL_IDENTIFIER, inputVal);
					}
					// Window size
					else if (elementType.equals("tefWindowSize")) {
						// A negative window size is rejected: the field reverts to the stored
						// value and the model is left as it was.
						if (inputVal < 0) {
							tefCallback.setText(NumberStrings.toUi(getWindowSizeValue(DATA_MODEL_IDENTIFIER)));
						} else {
							tefCallback.setText(NumberStrings.toUi(inputVal));
							setWindowSizeValue(DATA_MODEL_IDENTIFIER, inputVal);
						}
					}
					else {
						GriplinkLog.error("[WAITVALUE][HANDLER] KeyboardInput handler: Unhandled element type '" + elementType + "'");
					}
				} else {
					GriplinkLog.error("[WAITVALUE][HANDLER] KeyboardInput handler: Element index " + elementIdx + " out of range");
				}	
			}
		};
	}

	/**
	 * Restore Value Index selection in combobox based on saved value
	 */
	protected void restoreValueIndexSelection(String prefix) {
		// Only selects among items already in the combobox; it never adds items. With no port
		// assigned the list is emptied. Otherwise the first option whose value index equals the
		// saved one is selected: saved 2 with options for 0, 1 and 2 selects position 2.
		int assignedPort = getAssignedPort(prefix);
		if (assignedPort < 0) {
			view.cobValueIndex.removeAllItems();
			return;
		}
		
		int savedValueIndex = getValueIndexValue(prefix);
		
		// Find and select the matching value option
		for (int i = 0; i < view.cobValueIndex.getItemCount(); i++) {
			ValueOption option = view.cobValueIndex.getItemAt(i);
			if (option != null && option.getValueIndex() == savedValueIndex) {
				view.cobValueIndex.setSelectedIndex(i);
				// If nothing matches, for example the saved index is unset (-1) or no longer
				// offered, the selection is cleared below.
				return;
			}
		}
		
		// If no match found, clear the selection
		view.cobValueIndex.setSelectedIndex(-1);
	}

	@Override
	protected String getPrefix() {
		// Base-class helpers such as getAssignedPort and getSocketName read keys under this
		// prefix.
		return DATA_MODEL_IDENTIFIER;
	}

}
