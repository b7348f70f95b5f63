/*
 * Drives the Devstate, GetPosition, Value, Enable, Disable, SetValue, WaitValue, Clamp, Led and
 * Bye nodes through the host's screens, in the same way as the A tests. It also checks the lists
 * the screen fills: host variables in the return-variable combo cobReturnVar#0, and per-port value
 * indices read from the device. Widgets are reached by component name through find, and combo
 * reads and selections run on the EDT. One helper reads a gripper's LED preset from the device
 * object's private fields by reflection. Expected script lines are built as a prefix plus SOCK,
 * the shared tail of every call.
 */
package com.torrelin.griplink.impl.program;

import static com.torrelin.griplink.impl.testutil.Ui.await;
import static com.torrelin.griplink.impl.testutil.Ui.click;
import static com.torrelin.griplink.impl.testutil.Ui.find;
import static com.torrelin.griplink.impl.testutil.Ui.items;
import static com.torrelin.griplink.impl.testutil.Ui.onEdt;
import static com.torrelin.griplink.impl.testutil.Ui.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrelin.griplink.impl.testutil.Dialogs;
import com.ur.urcap.api.contribution.ProgramNodeContribution;

import java.awt.Container;
import java.lang.reflect.Field;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

import standin.device.GriplinkDevice;

/**
 * Program nodes Devstate .. Bye as a user works them in the host stand-in against the stand-in
 * device (Ethernet controller on 127.0.0.2, or the host's daemon in Tool I/O mode): the screen
 * fills its lists from the device and the host, stores the settings and shows them again, the
 * script writes them, the device answers the script's line, and the screen's buttons reach the
 * device.
 */
public class ProgramNodesBTest extends ProgramNodeTestBase {

	/**
	 * SOCK includes the closing parenthesis, so expected lines stop right after the last argument.
	 */
	private static final String SOCK = ",\"sock_griplink\")";

	@Test
	public void devstateReadsThePortStateIntoAHostVariable() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeDevstateService.class);
		GriplinkProgramNodeDevstateView v = (GriplinkProgramNodeDevstateView) host.viewOf(c);
		JPanel p = host.showNode(c);
		selectPort(v.cobAssignedPort, 1);
		// The names are read before the selection, so the result shows what the picker offered:
		// two host variables.
		assertEquals("[var_1, var_2]", pickVariable(p, "var_2"));
		click(p, "chbMWaitforState#0");
		reopen(c);
		// One poll joins the port label, the picked variable and the wait box, so all three stored
		// settings must come back together after reopening.
		assertTrue(poll(() -> "Port 1: SIM-PG80 - SN80101 var_2 false".equals(v.cobAssignedPort.getSelectedItem() + " "
				+ combo(p, "cobReturnVar#0").getSelectedItem() + " " + v.chbMWaitforState.isSelected())));
		assertEquals("var_2 = GL_DEVSTATE(1" + SOCK, script("var_2 ="));
		// Port 1 has not been driven in this test, so its state is the one the device starts with.
		assertEquals("DEVSTATE[1]=1", tcp("DEVSTATE[1]?"));
	}

	@Test
	public void getPositionReadsValueZeroInToolIoMode() throws Exception {
		// The mode switch comes first, so the port list, the script's address and tcp all go
		// through the daemon.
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
		// Both nodes use the same screen p. After b is added, the picks made on p belong to b,
		// while a keeps var_2 in its own data model.
		ProgramNodeContribution a = host.addNode(GriplinkProgramNodeGetPositionService.class);
		JPanel p = host.showNode(a);
		pickVariable(p, "var_2");
		ProgramNodeContribution b = host.addNode(GriplinkProgramNodeGetPositionService.class);
		pickVariable(p, "var_1");
		host.showNode(a);
		host.showNode(b);
		// The combo shows var_1 because b was shown last.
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
		// Until the eight plain indices are listed, the port-3 fallback is not complete.
		assertTrue(poll(() -> v.cobValueIndex.getItemCount() == 8 && "Index 7".equals(String.valueOf(v.cobValueIndex.getItemAt(7)))));
		onEdt(() -> { v.cobAssignedPort.setSelectedIndex(0); return null; });
		// Port 0's device lists four values. Each combo position i carries the label Index i, so
		// position 3 below means value index 3.
		assertTrue(poll(() -> "Index 0: Position (mm)|Index 2: Clamp|Index 3: Grip count|4".equals(v.cobValueIndex.getItemAt(0) + "|"
				+ v.cobValueIndex.getItemAt(2) + "|" + v.cobValueIndex.getItemAt(3) + "|" + v.cobValueIndex.getItemCount())));
		onEdt(() -> { v.cobValueIndex.setSelectedIndex(3); return null; });
		pickVariable(p, "var_2");
		reopen(c);
		assertTrue(poll(() -> "Index 3: Grip count var_2".equals(v.cobValueIndex.getSelectedItem() + " " + combo(p, "cobReturnVar#0").getSelectedItem())));
		assertEquals("var_2 = GL_VALUE(0,3" + SOCK, script("var_2 ="));
		// No grip has run in this test, so the grip count reads 0.0.
		assertEquals("VALUEF[0][3]=0.0", tcp("VALUEF[0][3]?"));
	}

	@Test
	public void enableDisableButtonsDriveThePortAndTheScriptDisablesIt() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeEnableService.class);
		GriplinkProgramNodeEnableView v = (GriplinkProgramNodeEnableView) host.viewOf(c);
		JPanel p = host.showNode(c);
		selectPort(v.cobAssignedPort, 0);
		// Action index 1 is Disable. The test expects it to change the node title and make this
		// Enable node write GL_DISABLE.
		onEdt(() -> { v.cobActionSelection.setSelectedIndex(1); return null; });
		// The port goes from homed (6) to disabled (2), and Enable brings it back to 6. Each step
		// is awaited before the next click.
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
		// Ports 0 and 2 are ticked, and the wait box is clicked, which gives False in both script
		// lines.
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
		// The node writes one GL_DISABLE line for each ticked port, in port order.
		assertEquals("GL_DISABLE(0,False" + SOCK + "\nGL_DISABLE(2,False" + SOCK, script("GL_DISABLE("));
	}

	@Test
	public void setValueWritesTheKeypadValueToTheChosenValue() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeSetValueService.class);
		GriplinkProgramNodeSetValueView v = (GriplinkProgramNodeSetValueView) host.viewOf(c);
		// Index 7 of the port without a device; port 0 has no value 7, so its first value is shown and stored.
		selectPort(v.cobAssignedPort, 3);
		// Index 7 exists only in port 3's fallback list. Switching to port 0 drops it, so the
		// first value is selected and stored.
		onEdt(() -> { v.cobValueIndex.setSelectedIndex(7); return null; });
		onEdt(() -> { v.cobAssignedPort.setSelectedIndex(0); return null; });
		assertTrue(poll(() -> "Index 2: Clamp".equals(String.valueOf(v.cobValueIndex.getItemAt(2)))));
		// The default -1 would show if the data model had no index stored.
		assertEquals("Index 0: Position (mm) 0", onEdt(() -> v.cobValueIndex.getSelectedItem() + " " + host.dataModelOf(c).get("setvalueValueIndex", -1)));
		onEdt(() -> { v.cobValueIndex.setSelectedIndex(2); return null; });
		// The keypad answer 1 is stored and shown as 1.0.
		keypad(new JTextField[] { v.tefSetvalue }, "1");
		reopen(c);
		assertTrue(poll(() -> "Index 2: Clamp 1.0".equals(v.cobValueIndex.getSelectedItem() + " " + v.tefSetvalue.getText())));
		assertEquals("GL_SETVAL(0,2,1.0" + SOCK, script("GL_SETVAL("));
		assertEquals("ACK", tcp("SETVALF(0,2,1.0)"));
		// Reading the value back after SETVALF returns the value just written.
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
		// Threshold and window come back as doubles, while the timeout shows as the integer 5.
		assertTrue(poll(() -> "Index 0: Position (mm) var_1 true 40.0 0.5 5".equals(v.cobValueIndex.getSelectedItem() + " "
				+ combo(p, "cobReturnVar#0").getSelectedItem() + " " + v.chbWaitForValue.isSelected() + " " + v.tefValueThreshold.getText()
				+ " " + v.tefWindowSize.getText() + " " + v.tefTimeout.getText())));
		// With chbWaitForValue ticked, the node writes the wait first, then reads the same value
		// into the chosen variable.
		assertEquals("GL_WAITVAL(0,0,40.0,0.5,5" + SOCK + "\nvar_1 = GL_VALUE(0,0" + SOCK, script("GL_WAITVAL("));
		// The port is homed before the wait command; the reply to HOME is not checked.
		tcp("HOME(0)");
		assertEquals("ACK", tcp("WAITVALF(0,0,40.0,0.5,5)"));
	}

	@Test
	public void clampButtonsSwitchTheClampAndTheScriptSetsTheChosenStateInToolIoMode() throws Exception {
		toolIoMode();
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeClampService.class);
		GriplinkProgramNodeClampView v = (GriplinkProgramNodeClampView) host.viewOf(c);
		JPanel p = host.showNode(c);
		// Without a port, the clamp button only shows the warning.
		try (Dialogs d = Dialogs.answer()) {
			click(p, "btnClampOn#0");
			assertTrue(d.await(1, 3000).get(0).contains("Please select a port first."));
		}
		selectPort(v.cobAssignedPort, 1);
		// Item 0 is Enable, which the script writes as True and the tcp line sends as 1.
		onEdt(() -> { v.cobClampState.setSelectedIndex(0); return null; });
		click(p, "btnClampOn#0");
		// await repeats the query until value 2 of port 1 reads 1.0 after clamp on, and 0.0 after
		// clamp off below.
		await("VALUEF[1][2]=1.0", () -> tcp("VALUEF[1][2]?"));
		click(p, "btnClampOff#0");
		await("VALUEF[1][2]=0.0", () -> tcp("VALUEF[1][2]?"));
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
		// The test button's effect is seen only on the device's LED preset, so the poll reads it
		// through ledPreset.
		assertTrue(poll(() -> ledPreset(0) == 5));
		reopen(c);
		assertTrue(poll(() -> "Preset 5: Preset 5".equals(String.valueOf(v.cobAssignedPreset.getSelectedItem()))));
		assertEquals("GL_LED(0,5" + SOCK, script("GL_LED("));
		assertEquals("ACK", tcp("LED(0,5)"));
	}

	@Test
	public void byeEndsTheConnection() throws Exception {
		host.addNode(GriplinkProgramNodeByeService.class);
		// script() returns from the first line that begins with this text, here the node's call
		// with its socket argument.
		assertEquals("GL_BYE(\"sock_griplink\")", script("GL_BYE(\"sock"));
		assertEquals("ACK", tcp("BYE()"));
	}

	// ------------------------------------------------------------------------------------ helpers

	/** Picks a host variable in the return-variable picker; returns the names it offered. */
	private static String pickVariable(JPanel p, final String name) throws Exception {
		// The whole read and selection runs on the EDT, and the list is captured before the
		// selection changes.
		return onEdt(() -> {
			JComboBox<?> cob = combo(p, "cobReturnVar#0");
			String names = items(cob);
			cob.setSelectedItem(name);
			return names;
		});
	}

	/** The preset the simulated gripper on that port of the Ethernet controller shows on its LEDs. */
	private int ledPreset(int port) throws Exception {
		// The device keeps its grippers in a private array field named ports, indexed by port
		// number. Each gripper holds an int field ledPreset, and renaming either field makes this
		// lookup throw.
		Field ports = GriplinkDevice.class.getDeclaredField("ports");
		ports.setAccessible(true);
		Object gripper = ((Object[]) ports.get(device))[port];
		Field led = gripper.getClass().getDeclaredField("ledPreset");
		led.setAccessible(true);
		return led.getInt(gripper);
	}

	private static JComboBox<?> combo(Container root, String name) {
		// find's result type is inferred from the return type, so no cast is written here.
		return find(root, name);
	}
}
