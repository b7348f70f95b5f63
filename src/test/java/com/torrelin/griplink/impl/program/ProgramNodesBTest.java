package com.torrelin.griplink.impl.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrelin.griplink.impl.testutil.Dialogs;
import com.ur.urcap.api.contribution.ProgramNodeContribution;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.device.GriplinkDevice;
import standin.host.Host;

/**
 * Program nodes Devstate .. Bye as a user works them in the host stand-in against the stand-in
 * device (Ethernet controller on 127.0.0.2, or the host's daemon in Tool I/O mode): the screen
 * fills its lists from the device and the host, stores the settings and shows them again, the
 * script writes them, the device answers the script's line, and the screen's buttons reach the
 * device.
 */
public class ProgramNodesBTest {

	private static final String SOCK = ",\"sock_griplink\")";

	private GriplinkDevice device;
	private Host host;
	/** Where the nodes reach the device's TCP protocol: Ethernet controller or local daemon. */
	private String ip = "127.0.0.2";

	@Before
	public void start() throws Exception {
		device = GriplinkDevice.start("127.0.0.2", 80, 10001, false);
		host = new Host();
		host.load();
	}

	@After
	public void stop() {
		if (host != null) host.stop();
		if (device != null) device.stop();
	}

	@Test
	public void devstateReadsThePortStateIntoAHostVariable() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeDevstateService.class);
		GriplinkProgramNodeDevstateView v = (GriplinkProgramNodeDevstateView) host.viewOf(c);
		JPanel p = host.showNode(c);
		selectPort(v.cobAssignedPort, 1);
		assertEquals("[var_1, var_2]", pickVariable(p, "var_2"));
		click(p, "chbMWaitforState#0");
		reopen(c);
		assertTrue(poll(() -> "Port 1: SIM-PG80 - SN80101 var_2 false".equals(v.cobAssignedPort.getSelectedItem() + " "
				+ combo(p, "cobReturnVar#0").getSelectedItem() + " " + v.chbMWaitforState.isSelected())));
		assertEquals("var_2 = GL_DEVSTATE(1" + SOCK, script("var_2 ="));
		assertEquals("DEVSTATE[1]=1", tcp("DEVSTATE[1]?"));
	}

	@Test
	public void getPositionReadsValueZeroInToolIoMode() throws Exception {
		toolIoMode();
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeGetPositionService.class);
		JPanel p = host.showNode(c);
		selectPort(((GriplinkProgramNodeGetPositionView) host.viewOf(c)).cobAssignedPort, 2);
		pickVariable(p, "var_1");
		reopen(c);
		assertEquals("var_1", onEdt(() -> combo(p, "cobReturnVar#0").getSelectedItem()));
		assertEquals("var_1 = GL_VALUE(2,0" + SOCK, script("var_1 ="));
		assertEquals("VALUEF[2][0]=12.5", tcp("VALUEF[2][0]?"));
	}

	@Test
	public void nodesOfOneKindShareTheScreenButKeepTheirOwnVariables() throws Exception {
		ProgramNodeContribution a = host.addNode(GriplinkProgramNodeGetPositionService.class);
		JPanel p = host.showNode(a);
		pickVariable(p, "var_2");
		ProgramNodeContribution b = host.addNode(GriplinkProgramNodeGetPositionService.class);
		pickVariable(p, "var_1");
		host.showNode(a);
		host.showNode(b);
		assertEquals("var_2 var_1 var_1", host.dataModelOf(a).get("getpositionVariableName", "") + " "
				+ host.dataModelOf(b).get("getpositionVariableName", "") + " " + onEdt(() -> combo(p, "cobReturnVar#0").getSelectedItem()));
	}

	@Test
	public void valueListsTheDevicesValuesAndReadsTheChosenOne() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeValueService.class);
		GriplinkProgramNodeValueView v = (GriplinkProgramNodeValueView) host.viewOf(c);
		JPanel p = host.showNode(c);
		// A port without a device has no values: the list falls back to plain indices 0..7.
		selectPort(v.cobAssignedPort, 3);
		assertTrue(poll(() -> v.cobValueIndex.getItemCount() == 8 && "Index 7".equals(String.valueOf(v.cobValueIndex.getItemAt(7)))));
		onEdt(() -> { v.cobAssignedPort.setSelectedIndex(0); return null; });
		assertTrue(poll(() -> "Index 0: Position (mm)|Index 2: Clamp|Index 3: Grip count|4".equals(v.cobValueIndex.getItemAt(0) + "|"
				+ v.cobValueIndex.getItemAt(2) + "|" + v.cobValueIndex.getItemAt(3) + "|" + v.cobValueIndex.getItemCount())));
		onEdt(() -> { v.cobValueIndex.setSelectedIndex(3); return null; });
		pickVariable(p, "var_2");
		reopen(c);
		assertTrue(poll(() -> "Index 3: Grip count var_2".equals(v.cobValueIndex.getSelectedItem() + " " + combo(p, "cobReturnVar#0").getSelectedItem())));
		assertEquals("var_2 = GL_VALUE(0,3" + SOCK, script("var_2 ="));
		assertEquals("VALUEF[0][3]=0.0", tcp("VALUEF[0][3]?"));
	}

	@Test
	public void enableDisableButtonsDriveThePortAndTheScriptDisablesIt() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeEnableService.class);
		GriplinkProgramNodeEnableView v = (GriplinkProgramNodeEnableView) host.viewOf(c);
		JPanel p = host.showNode(c);
		selectPort(v.cobAssignedPort, 0);
		onEdt(() -> { v.cobActionSelection.setSelectedIndex(1); return null; });
		click(p, "btnHome#0");
		awaitState(0, 6);
		click(p, "btnDisable#0");
		awaitState(0, 2);
		click(p, "btnEnable#0");
		awaitState(0, 6);
		reopen(c);
		assertEquals("Disable GRIPLINK DISABLE", onEdt(() -> v.cobActionSelection.getSelectedItem() + " " + c.getTitle()));
		assertEquals("GL_DISABLE(0,True" + SOCK, script("GL_DISABLE("));
		assertEquals("ACK", tcp("DISABLE(0)"));
		assertEquals("WSTR[0]=2", tcp("WSTR[0]?"));
	}

	@Test
	public void disableDrivesTheTickedPortsInToolIoMode() throws Exception {
		toolIoMode();
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeDisableService.class);
		JPanel p = host.showNode(c);
		click(p, "chbPortSelection#0");
		click(p, "chbPortSelection#2");
		click(p, "chbMWaitforState#0");
		click(p, "btnHome#0");
		awaitState(2, 6);
		click(p, "btnDisable#0");
		awaitState(0, 2);
		awaitState(2, 2);
		reopen(c);
		GriplinkProgramNodeDisableView v = (GriplinkProgramNodeDisableView) host.viewOf(c);
		assertEquals("true false true false", onEdt(() -> v.alChbPorts.get(0).isSelected() + " " + v.alChbPorts.get(1).isSelected()
				+ " " + v.alChbPorts.get(2).isSelected() + " " + v.chbMWaitforState.isSelected()));
		assertEquals("GL_DISABLE(0,False" + SOCK + "\nGL_DISABLE(2,False" + SOCK, script("GL_DISABLE("));
	}

	@Test
	public void setValueWritesTheKeypadValueToTheChosenValue() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeSetValueService.class);
		GriplinkProgramNodeSetValueView v = (GriplinkProgramNodeSetValueView) host.viewOf(c);
		selectPort(v.cobAssignedPort, 0);
		assertTrue(poll(() -> "Index 2: Clamp".equals(String.valueOf(v.cobValueIndex.getItemAt(2)))));
		onEdt(() -> { v.cobValueIndex.setSelectedIndex(2); return null; });
		keypad(new JTextField[] { v.tefSetvalue }, "1");
		reopen(c);
		assertTrue(poll(() -> "Index 2: Clamp 1.0".equals(v.cobValueIndex.getSelectedItem() + " " + v.tefSetvalue.getText())));
		assertEquals("GL_SETVAL(0,2,1.0" + SOCK, script("GL_SETVAL("));
		assertEquals("ACK", tcp("SETVALF(0,2,1.0)"));
		assertEquals("VALUEF[0][2]=1.0", tcp("VALUEF[0][2]?"));
	}

	@Test
	public void waitValueWaitsForTheThresholdThenReadsTheValue() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeWaitValueService.class);
		GriplinkProgramNodeWaitValueView v = (GriplinkProgramNodeWaitValueView) host.viewOf(c);
		JPanel p = host.showNode(c);
		selectPort(v.cobAssignedPort, 0);
		assertTrue(poll(() -> "Index 0: Position (mm)".equals(String.valueOf(v.cobValueIndex.getItemAt(0)))));
		onEdt(() -> { v.cobValueIndex.setSelectedIndex(0); return null; });
		pickVariable(p, "var_1");
		click(p, "chbWaitForValue#0");
		// A negative timeout is refused: the field keeps the stored value.
		keypad(new JTextField[] { v.tefValueThreshold, v.tefWindowSize, v.tefTimeout, v.tefTimeout }, "40", "0.5", "-1", "5");
		reopen(c);
		assertTrue(poll(() -> "Index 0: Position (mm) var_1 true 40.0 0.5 5".equals(v.cobValueIndex.getSelectedItem() + " "
				+ combo(p, "cobReturnVar#0").getSelectedItem() + " " + v.chbWaitForValue.isSelected() + " " + v.tefValueThreshold.getText()
				+ " " + v.tefWindowSize.getText() + " " + v.tefTimeout.getText())));
		assertEquals("GL_WAITVAL(0,0,40.0,0.5,5" + SOCK + "\nvar_1 = GL_VALUE(0,0" + SOCK, script("GL_WAITVAL("));
		tcp("HOME(0)");
		assertEquals("ACK", tcp("WAITVALF(0,0,40.0,0.5,5)"));
	}

	@Test
	public void clampButtonsSwitchTheClampAndTheScriptSetsTheChosenStateInToolIoMode() throws Exception {
		toolIoMode();
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeClampService.class);
		GriplinkProgramNodeClampView v = (GriplinkProgramNodeClampView) host.viewOf(c);
		JPanel p = host.showNode(c);
		try (Dialogs d = Dialogs.answer()) {
			click(p, "btnClampOn#0");
			assertTrue(d.await(1, 3000).get(0).contains("Please select a port first."));
		}
		selectPort(v.cobAssignedPort, 1);
		onEdt(() -> { v.cobClampState.setSelectedIndex(0); return null; });
		click(p, "btnClampOn#0");
		awaitReply("VALUEF[1][2]?", "VALUEF[1][2]=1.0");
		click(p, "btnClampOff#0");
		awaitReply("VALUEF[1][2]?", "VALUEF[1][2]=0.0");
		reopen(c);
		assertEquals("Enable", onEdt(() -> v.cobClampState.getSelectedItem()));
		assertEquals("GL_CLAMP(1,True" + SOCK, script("GL_CLAMP("));
		assertEquals("ACK", tcp("CLAMP(1,1)"));
		assertEquals("VALUEF[1][2]=1.0", tcp("VALUEF[1][2]?"));
	}

	@Test
	public void ledTestsThePresetOnTheDevice() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeLedService.class);
		GriplinkProgramNodeLedView v = (GriplinkProgramNodeLedView) host.viewOf(c);
		JPanel p = host.showNode(c);
		selectPort(v.cobAssignedPort, 0);
		assertTrue(poll(() -> "Preset 5: Preset 5".equals(String.valueOf(v.cobAssignedPreset.getItemAt(5)))));
		onEdt(() -> { v.cobAssignedPreset.setSelectedIndex(5); return null; });
		click(p, "btnTest#0");
		assertTrue(poll(() -> ledPreset(0) == 5));
		reopen(c);
		assertTrue(poll(() -> "Preset 5: Preset 5".equals(String.valueOf(v.cobAssignedPreset.getSelectedItem()))));
		assertEquals("GL_LED(0,5" + SOCK, script("GL_LED("));
		assertEquals("ACK", tcp("LED(0,5)"));
	}

	@Test
	public void byeEndsTheConnection() throws Exception {
		host.addNode(GriplinkProgramNodeByeService.class);
		assertEquals("GL_BYE(\"sock_griplink\")", script("GL_BYE(\"sock"));
		assertEquals("ACK", tcp("BYE()"));
	}

	// ------------------------------------------------------------------------------------ helpers

	/** Switches the installation to Tool I/O mode and waits until the daemon may reach the grippers. */
	private void toolIoMode() throws Exception {
		host.openInstallation();
		click(host.installationPanel(), "rdbModeToolIO#0");
		host.closeInstallation();
		ip = "127.0.0.1";
		long end = System.currentTimeMillis() + 10000;
		while (!new Scanner(new URL("http://127.0.0.1:10002/health").openStream(), "UTF-8").next().contains("\"READY\"")) {
			assertTrue("daemon not ready", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private void reopen(ProgramNodeContribution c) {
		host.hideNode();
		host.showNode(c);
	}

	/** The node's script from its first line (starting with start) to the end of the program. */
	private String script(String start) {
		String s = host.generateScript();
		return s.substring(s.indexOf("\n" + start) + 1).trim();
	}

	/** Waits for the device's labels in the port list, then picks the port as the user does. */
	private static void selectPort(final JComboBox<?> cob, final int index) throws Exception {
		assertTrue(poll(() -> String.valueOf(cob.getItemAt(0)).contains(":")));
		onEdt(() -> { cob.setSelectedIndex(index); return null; });
	}

	/** Picks a host variable in the return-variable picker; returns the names it offered. */
	private static String pickVariable(JPanel p, final String name) throws Exception {
		return onEdt(() -> {
			JComboBox<?> cob = combo(p, "cobReturnVar#0");
			StringBuilder names = new StringBuilder("[");
			for (int i = 0; i < cob.getItemCount(); i++) names.append(i > 0 ? ", " : "").append(cob.getItemAt(i));
			cob.setSelectedItem(name);
			return names.append("]").toString();
		});
	}

	private static void keypad(JTextField[] fields, String... answers) throws Exception {
		try (Dialogs d = Dialogs.answer(answers)) {
			for (int i = 0; i < fields.length; i++) {
				final JTextField field = fields[i];
				// The keypad is a modal dialog, so the click is not waited for.
				SwingUtilities.invokeLater(() -> {
					for (MouseListener l : field.getMouseListeners()) {
						l.mouseClicked(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
					}
				});
				d.await(i + 1, 3000);
				onEdt(() -> null);
			}
		}
	}

	/** The preset the simulated gripper on that port of the Ethernet controller shows on its LEDs. */
	private int ledPreset(int port) throws Exception {
		Field ports = GriplinkDevice.class.getDeclaredField("ports");
		ports.setAccessible(true);
		Object gripper = ((Object[]) ports.get(device))[port];
		Field led = gripper.getClass().getDeclaredField("ledPreset");
		led.setAccessible(true);
		return led.getInt(gripper);
	}

	private void awaitState(int port, int state) throws Exception {
		awaitReply("DEVSTATE[" + port + "]?", "DEVSTATE[" + port + "]=" + state);
	}

	private void awaitReply(String line, String expected) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		String got;
		while (!(got = tcp(line)).equals(expected) && System.currentTimeMillis() < end) {
			Thread.sleep(30);
		}
		assertEquals(expected, got);
	}

	/** One line of the device's TCP text protocol, as the generated script sends it. */
	private String tcp(String line) throws Exception {
		try (Socket s = new Socket(ip, 10001)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	private static void click(Container root, final String name) throws Exception {
		onEdt(() -> { ((AbstractButton) find(root, name)).doClick(); return null; });
	}

	private static JComboBox<?> combo(Container root, String name) {
		return (JComboBox<?>) find(root, name);
	}

	/** The widget of that name on a screen. */
	private static Component find(Container root, String name) {
		for (Component c : root.getComponents()) {
			if (name.equals(c.getName())) return c;
			Component found = (c instanceof Container) ? find((Container) c, name) : null;
			if (found != null) return found;
		}
		return null;
	}

	private static boolean poll(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		while (!onEdt(condition) && System.currentTimeMillis() < end) {
			Thread.sleep(30);
		}
		return onEdt(condition);
	}

	private static <T> T onEdt(Callable<T> task) throws Exception {
		FutureTask<T> f = new FutureTask<T>(task);
		SwingUtilities.invokeAndWait(f);
		return f.get();
	}
}
