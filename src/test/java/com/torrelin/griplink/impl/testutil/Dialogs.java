package com.torrelin.griplink.impl.testutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the dialogs the code shows, as a user would: types the next answer into an input
 * dialog and presses OK, or presses the button whose text is the next answer (OK when none is
 * left). The text of every dialog is kept for the test to read.
 */
public final class Dialogs implements AutoCloseable {

	private final LinkedList<String> answers = new LinkedList<String>();
	private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	/** Dialogs answered already, by this or an earlier instance. */
	private static final Map<Window, Boolean> handled = Collections.synchronizedMap(new WeakHashMap<Window, Boolean>());
	private volatile boolean running = true;

	private Dialogs(String... answers) {
		Collections.addAll(this.answers, answers);
		Thread watcher = new Thread(new Runnable() {
			public void run() {
				while (running) {
					for (Window window : Window.getWindows()) {
						if (window instanceof JDialog && window.isShowing() && handled.put(window, Boolean.TRUE) == null) {
							answer((JDialog) window);
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException exc) {
						return;
					}
				}
			}
		}, "dialog-answers");
		watcher.setDaemon(true);
		watcher.start();
	}

	/** Starts answering the dialogs shown from now on with the given answers, in order. */
	public static Dialogs answer(String... answers) {
		return new Dialogs(answers);
	}

	/** Texts of the dialogs shown so far: title, then message. */
	public List<String> seen() {
		synchronized (seen) {
			return new ArrayList<String>(seen);
		}
	}

	/** Waits until at least count dialogs were shown, at most timeoutMs; returns their texts. */
	public List<String> await(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (seen.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return seen();
	}

	@Override
	public void close() {
		running = false;
	}

	private void answer(final JDialog dialog) {
		final String answer;
		synchronized (answers) {
			answer = answers.isEmpty() ? null : answers.removeFirst();
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				StringBuilder text = new StringBuilder(String.valueOf(dialog.getTitle()));
				collectText(dialog.getContentPane(), text);
				seen.add(text.toString());
				JTextField input = find(dialog.getContentPane(), JTextField.class, null);
				if (input != null && answer != null) {
					input.setText(answer);
				}
				AbstractButton button = (input == null && answer != null) ? find(dialog.getContentPane(), AbstractButton.class, answer) : null;
				if (button == null) {
					button = find(dialog.getContentPane(), AbstractButton.class, "OK");
				}
				if (button != null) {
					button.doClick();
				} else {
					dialog.dispose();
				}
			}
		});
	}

	private static void collectText(Container container, StringBuilder text) {
		for (Component child : container.getComponents()) {
			if (child instanceof JOptionPane) {
				text.append('\n').append(String.valueOf(((JOptionPane) child).getMessage()));
			} else if (child instanceof javax.swing.JLabel) {
				text.append('\n').append(((javax.swing.JLabel) child).getText());
			} else if (child instanceof JTextComponent && !(child instanceof JTextField)) {
				text.append('\n').append(((JTextComponent) child).getText());
			}
			if (child instanceof Container && !(child instanceof JOptionPane)) {
				collectText((Container) child, text);
			}
		}
	}

	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
