package com.torrelin.griplink.impl.testutil;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * Works the screens as a user would: on the event thread, finding widgets by name and waiting
 * for what they show with a timeout.
 */
public final class Ui {

	private static final long TIMEOUT_MS = 10000;

	private Ui() {
	}

	/** Runs the task on the event thread and returns its result. */
	public static <T> T onEdt(Callable<T> task) throws Exception {
		FutureTask<T> f = new FutureTask<T>(task);
		SwingUtilities.invokeAndWait(f);
		return f.get();
	}

	public static void onEdt(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}

	/** Whether the condition, asked on the event thread, holds within the timeout. */
	public static boolean poll(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!onEdt(condition) && System.currentTimeMillis() < end) {
			Thread.sleep(30);
		}
		return onEdt(condition);
	}

	/** Waits until what is shown, asked on the event thread, equals the expected text. */
	public static void await(String expected, Callable<String> shown) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		String now = onEdt(shown);
		while (!expected.equals(now) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			now = onEdt(shown);
		}
		assertEquals(expected, now);
	}

	/** The widget of that name, or the button with that text, on a screen. */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container root, String name) {
		for (Component c : root.getComponents()) {
			if (name.equals(c.getName()) || (c instanceof AbstractButton && name.equals(((AbstractButton) c).getText()))) {
				return (T) c;
			}
			T found = (c instanceof Container) ? Ui.<T>find((Container) c, name) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static void click(AbstractButton button) throws Exception {
		onEdt(() -> button.doClick());
	}

	public static void click(Container root, String name) throws Exception {
		click(Ui.<AbstractButton>find(root, name));
	}

	/** The items of a list, as [a, b]. */
	public static String items(JComboBox<?> combo) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < combo.getItemCount(); i++) sb.append(i > 0 ? ", " : "").append(combo.getItemAt(i));
		return sb.append("]").toString();
	}

	/** The body of the host daemon's /health, asked directly. */
	public static String health() throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:10002/health").openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
