/*
 * Drives the Connect, CheckDevice, Home, Grip, Release, Flexgrip, Flexrelease, Setgripconfig,
 * Multigrip and Multirelease nodes through the host's screens. Each test adds one node and works
 * its view's widgets. It then checks what the reopened view or the data model kept, the line the
 * generated script holds for the node, and the device's reply to the matching command sent through
 * the base class's tcp helper. Port and preset lists fill from the device after a delay, so items
 * are picked only after selectPort or a poll has seen their labels. Tests that call toolIoMode
 * first point both the script and tcp at 127.0.0.1.
 */
package com.torrelin.griplink.impl.program;

import static com.torrelin.griplink.impl.testutil.Ui.click;
import static com.torrelin.griplink.impl.testutil.Ui.find;
import static com.torrelin.griplink.impl.testutil.Ui.onEdt;
import static com.torrelin.griplink.impl.testutil.Ui.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdMultiExtendedView;
import com.torrelin.griplink.impl.testutil.Dialogs;
import com.ur.urcap.api.contribution.ProgramNodeContribution;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Program nodes Connect .. Multirelease as a user works them in the host stand-in against the
 * stand-in device: the screen stores the settings, the script writes them, the device answers
 * the script's line, and the screen's buttons reach the device.
 */
public class ProgramNodesATest extends ProgramNodeTestBase {

	@Test
	public void connectShowsTheControllerAndOpensItsAddressInEitherMode() throws Exception {
		// The view comes from the contribution that addNode returns, and its labels are read on
		// the EDT through onEdt.
		final GriplinkProgramNodeConnectView v = (GriplinkProgramNodeConnectView) host.viewOf(host.addNode(GriplinkProgramNodeConnectService.class));
		// The info label is polled because it only shows MASTER once it has been refreshed from
		// the device after this role change.
		device.setProxyRole(1);
		assertEquals("127.0.0.2", onEdt(() -> v.wrlGriplinkIp.getText()));
		assertTrue(poll(() -> v.wrlGriplinkInfo.getText().contains("MASTER")));
		// The screen is closed before script() generates the program.
		host.hideNode();
		assertEquals("GL_CONNECT(\"127.0.0.2\",\"sock_griplink\")", script("GL_CONNECT("));
		// The node is not edited again: the mode switch alone makes the same node write the
		// daemon's address.
		toolIoMode();
		assertEquals("GL_CONNECT(\"127.0.0.1\",\"sock_griplink\")", script("GL_CONNECT("));
	}

	@Test
	public void checkDeviceAppliesTheConnectedIdsAndAssertsThem() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeCheckDeviceService.class);
		final GriplinkProgramNodeCheckDeviceView v = (GriplinkProgramNodeCheckDeviceView) host.viewOf(c);
		// Apply stays disabled until a port whose device can be read has been picked, hence the
		// poll before clicking.
		final AbstractButton apply = find(host.showNode(c), "Apply");
		selectPort(v.cobAssignedPort, 2);
		assertTrue(poll(() -> apply.isEnabled()));
		// onEdt takes a value-returning lambda, so the click block ends with return null.
		onEdt(() -> { apply.doClick(); return null; });
		// Reopening reloads the fields from the data model, so 2001/13 proves that Apply stored
		// the ids read from the device on port 2.
		reopen(c);
		assertEquals("2001/13", onEdt(() -> v.tefVendorId.getText() + "/" + v.tefProductId.getText()));
		// The script's arguments are port, vendor id, product id and socket name; the tcp line
		// sends the same values without the socket.
		assertEquals("GL_DEVASSERT(2,2001,13,\"sock_griplink\")", script("GL_DEVASSERT("));
		assertEquals("ACK", tcp("DEVASSERT(2,2001,13)"));
	}

	@Test
	public void homeButtonsDriveThePortAndTheScriptHomesIt() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeHomeService.class);
		JPanel p = host.showNode(c);
		selectPort(((GriplinkProgramNodeHomeView) host.viewOf(c)).cobAssignedPort, 0);
		// Home must finish (state 6) before Disable is pressed, and awaitState keeps polling
		// DEVSTATE until the reply matches.
		click(p, "btnHome#0");
		awaitState(0, 6);
		click(p, "btnDisable#0");
		awaitState(0, 2);
		assertEquals("GL_HOME(0,\"sock_griplink\")", script("GL_HOME("));
		assertEquals("ACK", tcp("HOME(0)"));
	}

	@Test
	public void gripGripsWithThePresetAndBranchesOnTheState() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeGripService.class);
		final GriplinkProgramNodeGripView v = (GriplinkProgramNodeGripView) host.viewOf(c);
		JPanel p = host.showNode(c);
		// With no answers given, Dialogs only records dialog texts; await(1, 3000) returns the
		// first one, here the missing-port warning.
		try (Dialogs d = Dialogs.answer()) {
			click(p, "btnGrip#0");
			assertTrue(d.await(1, 3000).get(0).contains("Please select a port first."));
		}
		selectPort(v.cobAssignedPort, 0);
		// Item 1 of the preset list holds preset 1, so index 1 below picks preset 1.
		assertTrue(poll(() -> "Preset 1: Preset 1".equals(String.valueOf(v.cobAssignedPreset.getItemAt(1)))));
		onEdt(() -> { v.cobAssignedPreset.setSelectedIndex(1); return null; });
		// The port is homed (state 6) before the grip button is pressed, and the grip is then
		// awaited as state 5.
		click(p, "btnHome#0");
		awaitState(0, 6);
		click(p, "btnGrip#0");
		awaitState(0, 5);
		reopen(c);
		assertTrue(poll(() -> String.valueOf(v.cobAssignedPreset.getSelectedItem()).startsWith("Preset 1")));
		// Expected text: the state variable is initialised, GL_GRIP runs, DEVSTATE is read back
		// into it, and three if blocks follow, two of them holding a comment.
		assertEquals("gripper_state = S_NOT_INITIALIZED\nGL_GRIP(0,1,1,\"sock_griplink\")\n"
				+ "gripper_state = GL_DEVSTATE(0,\"sock_griplink\")\nif gripper_state == S_FAULT:\nend\n"
				+ "if gripper_state == S_HOLDING:\n  # Holding a part\nend\n"
				+ "if gripper_state == S_NO_PART:\n  # Not holding a part\nend", script("gripper_state = S_NOT"));
		// The device's state after the script's GRIP picks the branch: no part between the jaws.
		device.setPartWidth(0, 0);
		assertEquals("ACK", tcp("GRIP(0,1,1)"));
		assertEquals("DEVSTATE[0]=4", tcp("DEVSTATE[0]?"));
	}

	@Test
	public void releaseReleasesWithThePresetAndItsBlockFlag() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeReleaseService.class);
		final GriplinkProgramNodeReleaseView v = (GriplinkProgramNodeReleaseView) host.viewOf(c);
		JPanel p = host.showNode(c);
		selectPort(v.cobAssignedPort, 1);
		// Waits until port 1's list carries preset 3 at index 3.
		assertTrue(poll(() -> v.cobAssignedPreset.getItemAt(3).toString().equals("Preset 3: Preset 3")));
		onEdt(() -> { v.cobAssignedPreset.setSelectedIndex(3); return null; });
		// After reopening, the test expects this box unticked and the script's block argument to
		// be 0.
		click(p, "chbDoBlock#0");
		click(p, "btnHome#0");
		awaitState(1, 6);
		click(p, "btnRelease#0");
		awaitState(1, 3);
		reopen(c);
		assertEquals(Boolean.FALSE, onEdt(() -> v.chbDoBlock.isSelected()));
		// Only the first line is compared, because the release node's script goes on after the
		// call.
		assertEquals("GL_RELEASE(1,3,0,\"sock_griplink\")", script("GL_RELEASE(").split("\n")[0]);
		assertEquals("ACK", tcp("RELEASE(1,3,0)"));
	}

	@Test
	public void flexgripWritesTheKeypadValues() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeFlexgripService.class);
		final GriplinkProgramNodeFlexgripView v = (GriplinkProgramNodeFlexgripView) host.viewOf(c);
		selectPort(v.cobAssignedPort, 0);
		// A negative speed is refused: the field keeps the stored value.
		keypad(new JTextField[] { v.tefPosition, v.tefForce, v.tefSpeed, v.tefSpeed, v.tefAcceleration },
				"10.5", "70", "-3", "100", "1000");
		// The speed shows 100.0 because -3 was refused and the fourth keypad answer was stored.
		// Every value comes back as a double, so 70 becomes 70.0.
		reopen(c);
		assertEquals("10.5 70.0 100.0 1000.0", onEdt(() -> v.tefPosition.getText() + " " + v.tefForce.getText()
				+ " " + v.tefSpeed.getText() + " " + v.tefAcceleration.getText()));
		assertEquals("GL_FLEXGRIP(0,10.5,70.0,100.0,1000.0,1,\"sock_griplink\")", script("GL_FLEXGRIP("));
		// The reply to HOME is ignored; the port only needs to be homed before the flex command.
		tcp("HOME(0)");
		assertEquals("ACK", tcp("FLEXGRIPF(0,10.5,70.0,100.0,1000.0,1)"));
		assertEquals("VALUEF[0][0]=20.0", tcp("VALUEF[0][0]?"));
	}

	@Test
	public void flexreleaseWritesTheKeypadValues() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeFlexreleaseService.class);
		final GriplinkProgramNodeFlexreleaseView v = (GriplinkProgramNodeFlexreleaseView) host.viewOf(c);
		selectPort(v.cobAssignedPort, 0);
		keypad(new JTextField[] { v.tefPosition, v.tefSpeed, v.tefAcceleration }, "35.25", "120", "800");
		assertEquals("GL_FLEXRELEASE(0,35.25,120.0,800.0,1,\"sock_griplink\")", script("GL_FLEXRELEASE("));
		tcp("HOME(0)");
		assertEquals("ACK", tcp("FLEXRELEASEF(0,35.25,120.0,800.0,1)"));
		// WAITVALF asks whether value 0 of port 0 reaches 35.25 within 0.1, using the same
		// argument order as GL_WAITVAL (threshold, window, timeout).
		assertEquals("ACK", tcp("WAITVALF(0,0,35.25,0.1,20)"));
	}

	@Test
	public void setgripconfigSendsTheTaggedPresetToTheDevice() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeSetgripconfigService.class);
		final GriplinkProgramNodeSetgripconfigView v = (GriplinkProgramNodeSetgripconfigView) host.viewOf(c);
		// The IO-Link gripper on port 2, with the node's default IOL template (three values).
		selectPort(v.cobAssignedPort, 2);
		assertTrue(poll(() -> v.cobAssignedPreset.getItemAt(2).toString().equals("Preset 2: Preset 2")));
		onEdt(() -> { v.cobAssignedPreset.setSelectedIndex(2); return null; });
		// Answers are used in dialog order: the first tag keypad gets a tag with a quote, OK
		// closes the invalid-tag message, the second tag keypad gets Box 7, and the first
		// parameter keypad gets 12.5.
		try (Dialogs d = Dialogs.answer("bad'tag", "OK", "Box 7", "12.5")) {
			clickField(v.tefTag);
			// get(1) is the second dialog recorded, the message shown for the refused tag.
			assertTrue(d.await(2, 3000).get(1).contains("Invalid tag"));
			clickField(v.tefTag);
			d.await(3, 3000);
			clickField(onEdt(() -> v.alTefParamValue.get(0)));
			d.await(4, 3000);
		}
		// The second and third parameters are written straight to the data model. The script fills
		// the eight-slot array with zeros after the three template values.
		host.dataModelOf(c).set("setgripconfigValueNewValue#1", 20.0);
		host.dataModelOf(c).set("setgripconfigValueNewValue#2", 55.0);
		assertTrue(poll(() -> "Box 7".equals(v.tefTag.getText())));
		assertEquals("GL_SETGRIPCFG(2,2,\"Box 7\",[12.5,20.0,55.0,0.0,0.0,0.0,0.0,0.0],\"sock_griplink\")", script("GL_SETGRIPCFG("));
		// The write carries the tag plus eight numbers. Only the start of the echoed reply is
		// checked.
		assertTrue(tcp("GRIPCFGF[2][2]=['Box 7',12.5,20.0,55.0,0.0,0.0,0.0,0.0,0.0]").startsWith("GRIPCFGF[2][2]=['Box 7',"));
		reopen(c);
		// After reopening, the preset list labels preset 2 with the tag Box 7.
		assertTrue(poll(() -> v.cobAssignedPreset.getItemAt(2).toString().equals("Preset 2: Box 7")));
		assertEquals("Box 7|12.5|1", onEdt(() -> v.tefTag.getText() + "|" + v.alTefParamValue.get(0).getText() + "|"
				+ v.cobAssignedTemplate.getSelectedIndex()));
	}

	@Test
	public void multigripGripsOnTheTickedPorts() throws Exception {
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeMultigripService.class);
		JPanel p = host.showNode(c);
		// Ticking ports 0 and 2 gives the mask [1,0,1] in the script and 1,0,1 after the preset in
		// MGRIP.
		click(p, "chbPortSelection#0");
		click(p, "chbPortSelection#2");
		// No preset is chosen yet, so the grip button only shows a warning.
		try (Dialogs d = Dialogs.answer()) {
			click(p, "btnGrip#0");
			assertTrue(d.await(1, 3000).get(0).contains("Please select a preset first."));
		}
		multiCommands(c, p, 4, "btnGrip#0", 5);
		// The boolean is True here and False in the multirelease test, where chbMWaitforState is
		// clicked and reads unticked after reopening.
		assertEquals("GL_MGRIP([1,0,1],4,True,\"sock_griplink\")", script("GL_MGRIP("));
		assertEquals("ACK", tcp("MGRIP(4,1,0,1)"));
		assertEquals("ACK", tcp("MWAITFOR(1,0,1)"));
	}

	@Test
	public void multireleaseReleasesTheTickedPortsInToolIoMode() throws Exception {
		toolIoMode();
		ProgramNodeContribution c = host.addNode(GriplinkProgramNodeMultireleaseService.class);
		JPanel p = host.showNode(c);
		// Only port 1 is ticked; the expected mask is [0,1] in the script and 0,1 after the preset
		// in MRELEASE.
		click(p, "chbPortSelection#1");
		click(p, "chbMWaitforState#0");
		multiCommands(c, p, 0, "btnRelease#0", 3);
		reopen(c);
		assertEquals(Boolean.FALSE, onEdt(() -> ((GriplinkProgramNodeCmdMultiExtendedView) host.viewOf(c)).chbMWaitforState.isSelected()));
		assertEquals("GL_MRELEASE([0,1],0,False,\"sock_griplink\")", script("GL_MRELEASE("));
		assertEquals("ACK", tcp("MRELEASE(0,0,1)"));
	}

	// ------------------------------------------------------------------------------------ helpers

	/** Picks the preset, homes the ticked ports, then presses the command button. */
	private void multiCommands(ProgramNodeContribution c, JPanel p, final int preset, String button, int state) throws Exception {
		// The ticked boxes are read from the view's port list, the same boxes the chbPortSelection
		// clicks toggled.
		final GriplinkProgramNodeCmdMultiExtendedView v = (GriplinkProgramNodeCmdMultiExtendedView) host.viewOf(c);
		onEdt(() -> { v.cobAssignedPreset.setSelectedIndex(preset); return null; });
		click(p, "btnHome#0");
		// Exactly three ports are checked, and only ticked ones are awaited. The command button is
		// pressed only after every ticked port reports state 6.
		for (int port = 0; port < 3; port++) {
			if (v.alChbPorts.get(port).isSelected()) {
				awaitState(port, 6);
			}
		}
		click(p, button);
		// Each ticked port must then reach the given state, for example 5 after a grip or 3 after
		// a release.
		for (int port = 0; port < 3; port++) {
			if (v.alChbPorts.get(port).isSelected()) {
				awaitState(port, state);
			}
		}
	}
}
