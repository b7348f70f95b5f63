/*
 * Stand-in of the robot's control software (the host), not the product: it lets the plug-in's code
 * run here. This file: the host's keyboard and keypad inputs, as small input dialogs.
 */
package standin.host;

import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Each input asks for the value in an input dialog that starts with the initial value, and hands
 * the entered value to onOk. Cancel calls nothing; a value that is no number of the asked kind is
 * refused with a message.
 */
final class Keyboards implements KeyboardInputFactory {

	private enum Kind { DOUBLE, INTEGER, POSITIVE_INTEGER }

	@Override
	public KeyboardTextInput createStringKeyboardInput() {
		return new KeyboardTextInput() {
			private String initialValue = "";

			@Override
			public void setInitialValue(String value) {
				this.initialValue = value;
			}

			@Override
			public void show(JTextField field, KeyboardInputCallback<String> callback) {
				String text = ask(field, initialValue);
				if (text != null) {
					callback.onOk(text);
				}
			}
		};
	}

	@Override
	public KeyboardNumberInput<Double> createDoubleKeypadInput() {
		return new NumberInput<Double>(Kind.DOUBLE);
	}

	@Override
	public KeyboardNumberInput<Integer> createIntegerKeypadInput() {
		return new NumberInput<Integer>(Kind.INTEGER);
	}

	@Override
	public KeyboardNumberInput<Integer> createPositiveIntegerKeypadInput() {
		return new NumberInput<Integer>(Kind.POSITIVE_INTEGER);
	}

	/** Shows the input dialog; null when cancelled. */
	private static String ask(JTextField field, Object initialValue) {
		Object text = JOptionPane.showInputDialog(field, "Value", initialValue == null ? "" : initialValue);
		return (text == null) ? null : text.toString();
	}

	private static final class NumberInput<T extends Number> implements KeyboardNumberInput<T> {

		private final Kind kind;
		private T initialValue;

		NumberInput(Kind kind) {
			this.kind = kind;
		}

		@Override
		public void setInitialValue(T value) {
			this.initialValue = value;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void show(JTextField field, KeyboardInputCallback<T> callback) {
			String text = ask(field, initialValue);
			if (text == null) {
				return;
			}
			Number value;
			try {
				value = (kind == Kind.DOUBLE) ? (Number) Double.valueOf(text.trim()) : (Number) Integer.valueOf(text.trim());
			} catch (NumberFormatException exc) {
				JOptionPane.showMessageDialog(field, "Not a number: " + text);
				return;
			}
			if (kind == Kind.POSITIVE_INTEGER && value.intValue() < 0) {
				JOptionPane.showMessageDialog(field, "Not a positive number: " + text);
				return;
			}
			callback.onOk((T) value);
		}
	}
}
