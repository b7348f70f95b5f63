package com.torrelin.griplink.impl.program;

import static com.torrelin.griplink.impl.testutil.Ui.await;
import static com.torrelin.griplink.impl.testutil.Ui.click;
import static com.torrelin.griplink.impl.testutil.Ui.health;
import static com.torrelin.griplink.impl.testutil.Ui.onEdt;
import static com.torrelin.griplink.impl.testutil.Ui.poll;
import static org.junit.Assert.assertTrue;

import com.torrelin.griplink.impl.testutil.Dialogs;
import com.ur.urcap.api.contribution.ProgramNodeContribution;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

import standin.device.GriplinkDevice;
import standin.host.Host;

/**
 * What the program node tests share: the host stand-in with the plug-in loaded and a stand-in
 * controller at 127.0.0.2, and how a user works a node's screen.
 */
public abstract class ProgramNodeTestBase {

	GriplinkDevice device;
	Host host;
	/** Where the nodes reach the device's TCP protocol: Ethernet controller or local daemon. */
	String ip = "127.0.0.2";

	@Before
	public void start() throws Exception {
		device = GriplinkDevice.start("127.0.0.2", 80, 10001, false);
		host = new Host();
		host.load();
	}

	@After
	public void stop() {
		if (host != null) {
			host.stop();
		}
		if (device != null) {
			device.stop();
		}
	}

	/** Switches the installation to Tool I/O mode and waits until the daemon may reach the grippers. */
	void toolIoMode() throws Exception {
		host.openInstallation();
		click(host.installationPanel(), "rdbModeToolIO#0");
		host.closeInstallation();
		ip = "127.0.0.1";
		assertTrue("daemon not ready", poll(() -> health().contains("\"READY\"")));
	}

	void reopen(ProgramNodeContribution c) {
		host.hideNode();
		host.showNode(c);
	}

	/** The node's script from its first line (starting with start) to the end of the program. */
	String script(String start) {
		String s = host.generateScript();
		return s.substring(s.indexOf("\n" + start) + 1).trim();
	}

	/** Waits for the device's labels in the port list, then picks the port as the user does. */
	static void selectPort(final JComboBox<?> cob, final int index) throws Exception {
		assertTrue(poll(() -> String.valueOf(cob.getItemAt(0)).contains(":")));
		onEdt(() -> cob.setSelectedIndex(index));
	}

	static void keypad(JTextField[] fields, String... answers) throws Exception {
		try (Dialogs d = Dialogs.answer(answers)) {
			for (int i = 0; i < fields.length; i++) {
				clickField(fields[i]);
				d.await(i + 1, 3000);
				onEdt(() -> null);
			}
		}
	}

	/** Clicks a text field; its keypad is a modal dialog, so the click is not waited for. */
	static void clickField(final JTextField field) {
		SwingUtilities.invokeLater(() -> {
			for (MouseListener l : field.getMouseListeners()) {
				l.mouseClicked(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			}
		});
	}

	void awaitState(int port, int state) throws Exception {
		await("DEVSTATE[" + port + "]=" + state, () -> tcp("DEVSTATE[" + port + "]?"));
	}

	/** One line of the device's TCP text protocol, as the generated script sends it. */
	String tcp(String line) throws Exception {
		try (Socket s = new Socket(ip, 10001)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}
}
