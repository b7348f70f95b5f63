package com.torrelin.griplink.impl.installation;

import static com.torrelin.griplink.impl.testutil.Ui.click;
import static com.torrelin.griplink.impl.testutil.Ui.find;
import static com.torrelin.griplink.impl.testutil.Ui.health;
import static com.torrelin.griplink.impl.testutil.Ui.onEdt;
import static com.torrelin.griplink.impl.testutil.Ui.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeHomeService;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedView;
import com.torrelin.griplink.impl.testutil.Dialogs;
import com.ur.urcap.api.domain.resource.tooliointerface.AnalogInputModeConfig;
import com.ur.urcap.api.domain.resource.tooliointerface.CommunicationInterfaceConfig;
import com.ur.urcap.api.domain.resource.tooliointerface.ToolIOInterface;
import com.ur.urcap.api.domain.resource.tooliointerface.control.AnalogInputModeConfigFactory;
import com.ur.urcap.api.domain.resource.tooliointerface.control.ToolIOInterfaceControllable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.device.GriplinkDevice;
import standin.host.Host;

/**
 * The installation screen's jobs, used as a user would: the host stand-in with the plug-in loaded,
 * its local daemon (Tool I/O), and a stand-in controller at 127.0.0.2 (Ethernet).
 */
public class InstallationJobsTest {

	/**
	 * Set to null by a test that stops the device itself, so stop() skips it.
	 */
	private GriplinkDevice device;
	private Host host;
	private GriplinkInstallationNodeContribution node;
	private GriplinkInstallationNodeView view;
	/** The user's home before tempHome. */
	private String savedHome;

	@Before
	public void start() throws Exception {
		device = GriplinkDevice.start("127.0.0.2", 80, 10001, false);
		load();
	}

	/**
	 * Makes a new Host every time; job10 calls this again after stopping the first host so the
	 * changed default locale applies at load.
	 */
	private void load() throws Exception {
		host = new Host();
		host.load();
		host.openInstallation();
		node = (GriplinkInstallationNodeContribution) host.installation();
		view = (GriplinkInstallationNodeView) host.installationView();
	}

	@After
	public void stop() throws Exception {
		awaitNoDialog();
		host.stop();
		if (device != null) {
			device.stop();
		}
	}

	@Test
	public void job1_ipAddressFromKeyboardIsStoredAndUsed() throws Exception {
		try (Dialogs d = Dialogs.answer("127.0.0.3")) {
			// The field is triggered by a mouse click dispatched on the EDT, not by setting its
			// text.
			onEdt(() -> view.tefSettingIpAddress.dispatchEvent(new MouseEvent(view.tefSettingIpAddress,
					MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
		}
		// One entry must update the stored IP, the field, and both the daemon and TCP addresses.
		assertEquals("127.0.0.3", node.getGriplinkIP());
		assertEquals("127.0.0.3", view.tefSettingIpAddress.getText());
		assertEquals("127.0.0.3", node.getDaemonAddress());
		assertEquals("127.0.0.3", node.getTcpIpAddress());
	}

	@Test
	public void job2_toolIoModeSwitchesAddressesPowerAndDaemonAccess() throws Exception {
		ToolIOInterface io = host.toolIO();
		// Tool I/O mode moves the daemon to the local address, powers the tool output at 24V and
		// sets the analog inputs to the communication interface.
		click(view.rdbModeToolIO);
		assertEquals("FLEXGRIP", node.getControllerMode());
		assertEquals("127.0.0.1:10002", node.getDaemonAddress());
		assertEquals("127.0.0.1", node.getTcpIpAddress());
		assertEquals(ToolIOInterface.OutputVoltage.OUTPUT_VOLTAGE_24V, io.getOutputVoltage());
		assertEquals(AnalogInputModeConfig.ConfigType.TOOL_COMMUNICATION_INTERFACE, io.getAnalogInputModeConfig().getConfigType());
		assertTrue(node.isToolIOConfigured());
		// The same settings with even parity do not reach the gripper.
		((ToolIOInterfaceControllable) io).setAnalogInputModeConfig(((AnalogInputModeConfigFactory) io)
				.createCommunicationInterfaceConfig(CommunicationInterfaceConfig.BaudRate.BAUD_115200,
						CommunicationInterfaceConfig.Parity.EVEN, CommunicationInterfaceConfig.StopBits.ONE, 1.5, 3.5));
		assertFalse(node.isToolIOConfigured());
		// poll retries the condition until it holds; health() reads the daemon state.
		assertTrue(poll(() -> health().contains("READY")));
		// In Tool I/O mode the daemon status shows and the container of the IP field is hidden;
		// Ethernet reverses both.
		assertTrue(view.lblDaemonStatus.isVisible() && !view.tefSettingIpAddress.getParent().isVisible());

		// Switching back turns tool power off, so the daemon again waits for Tool I/O.
		click(view.rdbModeEthernet);
		assertEquals("GRIPLINK", node.getControllerMode());
		assertEquals("127.0.0.2", node.getDaemonAddress());
		assertEquals(ToolIOInterface.OutputVoltage.OUTPUT_VOLTAGE_0V, io.getOutputVoltage());
		assertFalse(node.isToolIOConfigured());
		assertTrue(poll(() -> health().contains("WAITING_FOR_TOOLIO")));
		assertTrue(!view.lblDaemonStatus.isVisible() && view.tefSettingIpAddress.getParent().isVisible());
	}

	@Test
	public void job3_portConfigurationSetsTheProgramNodesPortList() throws Exception {
		// The proxy controller lists 32 ports in the program node and the single controller lists
		// 4.
		click(view.rdbProxyController);
		assertTrue(node.getEthernetMultiPortMode());
		GriplinkProgramNodeCmdExtendedView home = (GriplinkProgramNodeCmdExtendedView) host
				.viewOf(host.addNode(GriplinkProgramNodeHomeService.class));
		// ports() also needs the device's model name in the first entry, so the count is checked
		// only after the node has loaded its list.
		assertTrue(poll(() -> ports(home, 32)));
		click(view.rdbSingleController);
		assertFalse(node.getEthernetMultiPortMode());
		// The count below is still checked on home, the view of the first node.
		host.addNode(GriplinkProgramNodeHomeService.class);
		assertTrue(poll(() -> ports(home, 4)));
	}

	@Test
	public void job4_loggingWritesTheLogFileOnlyWhenOn() throws Exception {
		// user.home points to a temporary folder, so the only log file written is the one this
		// test makes.
		File home = tempHome();
		File dir = new File(home, ".griplink");
		try {
			click(view.chbEnableLogging);
			assertTrue(node.getLoggingEnabled());
			GriplinkLog.warn("job4 while on");
			click(view.chbEnableLogging);
			assertFalse(node.getLoggingEnabled());
			GriplinkLog.warn("job4 while off");
			// Exactly one file: the line written after logging was turned off must not appear in
			// it.
			File[] logs = dir.listFiles();
			assertEquals(1, logs.length);
			String text = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
			assertTrue(text.contains("job4 while on"));
			assertFalse(text.contains("job4 while off"));
		} finally {
			dropTempHome(home);
		}
	}

	@Test
	public void logExportReportsAFileItCouldNotRead() throws Exception {
		File home = tempHome();
		File dir = new File(home, ".griplink");
		// One readable log next to a symbolic link to a file that does not exist; reading the link
		// fails, so the export must report the failure in a dialog.
		Files.write(new File(dir, "griplink-1.log").toPath(), "kept\n".getBytes("UTF-8"));
		Files.createSymbolicLink(new File(dir, "griplink-2.log").toPath(), new File(home, "gone.log").toPath());
		try (Dialogs d = Dialogs.answer()) {
			GriplinkLog.exportZip(home.getPath());
			String shown = d.await(1, 5000).get(0);
			assertTrue(shown, shown.contains("Failed to export log files"));
		} finally {
			dropTempHome(home);
		}
	}

	/** A new user home with an empty .griplink folder, the user's home until dropTempHome. */
	private File tempHome() throws Exception {
		savedHome = System.getProperty("user.home");
		File home = Files.createTempDirectory("gl-home").toFile();
		assertTrue(new File(home, ".griplink").mkdirs());
		// The property is JVM-wide, so any code reading user.home from here on uses the temporary
		// folder.
		System.setProperty("user.home", home.getPath());
		return home;
	}

	/**
	 * Restores user.home first, then deletes the logs, the .griplink folder, anything the export
	 * left in home, and home itself.
	 */
	private void dropTempHome(File home) {
		System.setProperty("user.home", savedHome);
		File dir = new File(home, ".griplink");
		for (File log : dir.listFiles()) {
			log.delete();
		}
		// File.delete removes only empty directories, so the logs go first and the folder goes
		// before home's own listing.
		dir.delete();
		for (File archive : home.listFiles()) {
			archive.delete();
		}
		home.delete();
	}

	@Test
	public void job5_statusRowsFollowToolIoAccessAndDaemon() throws Exception {
		click(view.rdbModeToolIO);
		// Ready and GRANTED both require the daemon to have Tool I/O access.
		assertTrue(poll(() -> view.lblDaemonStatus.getText().contains("Ready")));
		assertTrue(view.lblToolIOAccess.getText().contains("GRANTED"));
		// The daemon loses the access: /health reports WAITING_FOR_TOOLIO again.
		try (Socket daemon = new Socket("127.0.0.1", 10001)) {
			// This line tells the daemon its Tool I/O access was revoked; reading one byte waits
			// for its answer before the socket closes.
			daemon.getOutputStream().write("DAEMON_TOOLIFACCESS_REVOKED\n".getBytes("UTF-8"));
			daemon.getInputStream().read();
		}
		assertTrue(poll(() -> view.lblDaemonStatus.getText().contains("Waiting for Tool-I/O Access")));
		// Once the daemon stops, either STARTING or STOPPED is accepted, whichever the poll
		// catches.
		host.daemon().stop();
		assertTrue(poll(() -> !"WAITING_FOR_TOOLIO".equals(node.getDaemonStatus().state)));
		String state = node.getDaemonStatus().state;
		assertTrue(state, state.equals("STARTING") || state.equals("STOPPED"));
	}

	@Test
	public void job6_rescanShowsTheGrippersFound() throws Exception {
		click(view.rdbModeToolIO);
		// Rescan is pressed only after the daemon reports READY.
		assertTrue(poll(() -> "READY".equals(node.getDaemonStatus().state)));
		try (Dialogs d = Dialogs.answer()) {
			click(button("btnRescan"));
			String shown = d.await(1, 5000).get(0);
			assertTrue(shown, shown.startsWith("Rescan Results") && shown.contains("Present"));
			assertTrue(shown, shown.contains("Port 0") && shown.contains("40100") && shown.contains("Port 2"));
		}
	}

	@Test
	public void job7_disconnectAsksThenDropsTheRobotsConnection() throws Exception {
		// Opens a connection to the controller like the robot's, and the confirmation is answered
		// with Yes.
		try (Socket robot = new Socket("127.0.0.2", 10001); Dialogs d = Dialogs.answer("Yes")) {
			// The request and the wait for a whole reply line prove the connection is served
			// before the disconnect.
			robot.getOutputStream().write("DEVSTATE[0]?\n".getBytes("UTF-8"));
			InputStream in = robot.getInputStream();
			while (in.read() != '\n') {
				// the reply shows the connection is served
			}
			// With the timeout, a connection that is never dropped fails the read after 5 s
			// instead of hanging.
			robot.setSoTimeout(5000);
			click(button("btnDisconnectRobot"));
			// -1 is end of stream: the controller closed the robot's connection.
			assertEquals(-1, in.read());
			assertTrue(d.seen().get(0).contains("Disconnect the robot from GRIPLINK?"));
		}
	}

	@Test
	public void job8_checkConfirmsTheController() throws Exception {
		assertEquals("Check successful\nGRIPLINK at 127.0.0.2 was reached successfully.", check());
	}

	@Test
	public void job9_aboutTabShowsVersionLogoAndQrPlaceholder() throws Exception {
		JTabbedPane tabs = find(host.installationPanel(), "tpnInstallation#0");
		// Index 1 is the About tab; it is selected on the EDT like any user change.
		onEdt(() -> tabs.setSelectedIndex(1));
		List<JLabel> labels = new ArrayList<JLabel>();
		collect((Container) tabs.getComponentAt(1), labels);
		String version = ResourceBundle.getBundle("global").getString("pluginVersion");
		int pictures = 0;
		boolean versionShown = false;
		for (JLabel label : labels) {
			versionShown |= String.valueOf(label.getText()).contains("Plugin version: " + version);
			// Only labels with an icon wider than zero count; the logo and the QR placeholder make
			// two.
			pictures += (label.getIcon() != null && label.getIcon().getIconWidth() > 0) ? 1 : 0;
		}
		assertTrue(versionShown);
		assertEquals(2, pictures);
	}

	@Test
	public void job10_scriptDefinesEverythingTheNodesCallAndEscapesTexts() throws Exception {
		// The first host is stopped so a new one loads under locale xx, reading the texts of that
		// locale.
		host.stop();
		Locale saved = Locale.getDefault();
		Locale.setDefault(new Locale("xx"));
		String script;
		try {
			load();
			script = host.generateScript();
		} finally {
			Locale.setDefault(saved);
		}
		assertTrue(script.startsWith("def err_to_str(err_code_str):"));
		String[] states = { "NOT_CONNECTED", "NOT_INITIALIZED", "IDLE", "RELEASED", "NO_PART", "HOLDING", "ENABLED", "FAULT" };
		for (int i = 0; i < states.length; i++) {
			// States are numbered in the order listed, e.g. the line "S_IDLE = 2".
			assertTrue(states[i], script.contains("\nS_" + states[i] + " = " + i + "\n"));
		}
		String[] functions = { "SET_LAST_CMD", "SHOULD_RETRY", "RETRY_LAST", "POPUP_RETRY", "POPUP_RETRY_ERRCODE",
				"BUILD_RETRY_HINT", "PRE_DRAIN_ONCE", "SYNC_READ_EXPECT", "CONNECT", "BYE", "DEVASSERT", "HOME", "ENABLE",
				"DISABLE", "GRIP", "RELEASE", "MGRIP", "MRELEASE", "FLEXGRIP", "FLEXRELEASE", "CLAMP", "LED", "DEVSTATE",
				"VALUE", "WSTR", "WAITVAL", "SETVAL", "SETGRIPCFG" };
		for (String f : functions) {
			assertTrue(f, script.contains("def GL_" + f + "("));
		}
		// Matches every GL_ name followed by "(", including the def lines, and each must have its
		// own def.
		Matcher called = Pattern.compile("\\b(GL_\\w+)\\(").matcher(script);
		while (called.find()) {
			assertTrue(called.group(1), script.contains("def " + called.group(1) + "("));
		}
		// GriplinkLocals_xx.properties: MESSAGES.TITLE_ERROR=Say "stop" at C:\tmp
		assertTrue(script.contains("__gl_tmp_popup_title = \"Say \\\"stop\\\" at C:\\\\tmp\""));
		// The default error title must not appear, since the locale's title replaced it.
		assertFalse(script.contains("GRIPLINK error"));
	}

	// ---------------------------------------------------------------- rules the jobs rest on

	@Test
	public void scriptFunctionsSetTheSharedRetryStateAsGlobals() throws Exception {
		String script = host.generateScript();
		// Inside a def, a plain assignment to a name set at top level only makes a local.
		Set<String> topLevel = new HashSet<String>();
		// Collects names assigned at column 0, with or without "global ".
		Matcher declared = Pattern.compile("(?m)^(?:global )?(\\w+) += ").matcher(script);
		while (declared.find()) {
			topLevel.add(declared.group(1));
		}
		List<String> locals = new ArrayList<String>();
		// Indented assignments to those names are reported; an indented "global x" line does not
		// match, since "=" does not follow the first word.
		Matcher assigned = Pattern.compile("(?m)^[ \\t]+(\\w+) += .*$").matcher(script);
		while (assigned.find()) {
			if (topLevel.contains(assigned.group(1))) {
				locals.add(assigned.group().trim());
			}
		}
		// An empty list means no function assigns a top-level name as a plain local.
		assertEquals(new ArrayList<String>(), locals);
	}

	@Test
	public void invalidIpAddressesAreRefusedAndTheFieldReset() throws Exception {
		// Six malformed addresses, the empty text among them; each must be refused and leave
		// 127.0.0.2.
		String[] invalid = { "192.168.1", "256.1.1.1", "1.2.3.4.5", "1.2.3.a", "1..2.3", "" };
		try (Dialogs d = Dialogs.answer()) {
			for (String ip : invalid) {
				// The field is filled first, so the check also proves that the refusal puts the
				// old address back into it.
				onEdt(() -> view.tefSettingIpAddress.setText(ip));
				onEdt(() -> node.setGriplinkIP(ip));
				assertEquals("127.0.0.2", node.getGriplinkIP());
				assertEquals("127.0.0.2", view.tefSettingIpAddress.getText());
			}
			// One error dialog per refused address.
			List<String> shown = d.await(invalid.length, 5000);
			assertEquals(invalid.length, shown.size());
			assertTrue(shown.get(0), shown.get(0).endsWith("Invalid IP address: 192.168.1"));
		}
		// Surrounding spaces are trimmed before the address is stored.
		onEdt(() -> node.setGriplinkIP(" 255.255.255.0 "));
		assertEquals("255.255.255.0", node.getGriplinkIP());
	}

	@Test
	public void checkAcceptsStandAloneAndMasterOnly() throws Exception {
		// Only the role set on the device changes between checks; 3 makes the direct call report
		// UNREACHABLE and 2 makes Check report a proxy slave.
		device.setProxyRole(1);
		assertEquals(ConnectionCheckResult.Status.SUCCESS, node.checkGriplinkProxyConfig().getStatus());
		device.setProxyRole(3);
		assertEquals(ConnectionCheckResult.Status.UNREACHABLE, node.checkGriplinkProxyConfig().getStatus());
		device.setProxyRole(2);
		assertTrue(check().startsWith("Check failed\nThe GRIPLINK controller at this address is a proxy slave."));
		device.stop();
		device = null;
		assertTrue(check().startsWith("Check failed\nGRIPLINK at 127.0.0.2 could not be reached."));
	}

	// ---------------------------------------------------------------- helpers

	/** Presses Check and returns the text of the dialog it shows. */
	private String check() throws Exception {
		try (Dialogs d = Dialogs.answer()) {
			click(button("btnCheck"));
			// The html tags are stripped so callers compare plain text with its line breaks.
			String shown = d.await(1, 5000).get(0).replaceAll("</?html>", "");
			// Waits for the dialog to close before the next Dialogs starts recording.
			awaitNoDialog();
			return shown;
		}
	}

	/** Dialogs records a dialog before it is closed: the next one must not take it for its own. */
	private static void awaitNoDialog() throws Exception {
		// Done when no JDialog is showing.
		assertTrue(poll(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					return false;
				}
			}
			return true;
		}));
	}

	/** The node's port list holds that many ports, named by the device (its load is done). */
	private static boolean ports(GriplinkProgramNodeCmdExtendedView view, int count) {
		// The first entry must carry the model name the device reports, which shows the list came
		// from the device.
		return view.cobAssignedPort.getItemCount() == count
				&& String.valueOf(view.cobAssignedPort.getItemAt(0)).contains("SIM-PG40");
	}

	private AbstractButton button(String type) {
		// Components are looked up by name, followed by "#0".
		return find(host.installationPanel(), type + "#0");
	}

	private static void collect(Container parent, List<JLabel> labels) {
		// Depth-first: a JLabel is also a Container, so its children are searched too.
		for (Component child : parent.getComponents()) {
			if (child instanceof JLabel) {
				labels.add((JLabel) child);
			}
			if (child instanceof Container) {
				collect((Container) child, labels);
			}
		}
	}
}
