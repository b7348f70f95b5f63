package com.torrelin.griplink.impl.toolbar;

import static com.torrelin.griplink.impl.testutil.Ui.await;
import static com.torrelin.griplink.impl.testutil.Ui.health;
import static com.torrelin.griplink.impl.testutil.Ui.items;
import static com.torrelin.griplink.impl.testutil.Ui.onEdt;
import static com.torrelin.griplink.impl.testutil.Ui.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrelin.griplink.impl.installation.GriplinkInstallationNodeView;
import com.torrelin.griplink.impl.testutil.Dialogs;

import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.device.GriplinkDevice;
import standin.host.Host;

/**
 * The toolbar's jobs, used through its widgets as the host shows it, against the stand-in device:
 * in Ethernet mode a controller on 127.0.0.2, in Tool I/O mode the host's daemon.
 */
public class ToolbarJobsTest {

	/**
	 * This is set to null by a test that stops the device itself, so stop skips it.
	 */
	private GriplinkDevice device;
	private Host host;

	@Before
	public void start() throws Exception {
		device = GriplinkDevice.start("127.0.0.2", 80, 10001, false);
		host = new Host();
		host.load();
		host.openToolbar();
		await("State: NOT INITIALIZED", () -> text("statusLabel"));
	}

	@After
	public void stop() {
		host.stop();
		if (device != null) device.stop();
	}

	@Test
	public void openingPollsAndClosingStops() throws Exception {
		host.closeToolbar();
		// What the open started before the close (a poll, the one-shot initial device load) ends
		// first; a request that the stopped device fails would show "No device".
		Thread.sleep(400);
		// The device is stopped only after the wait; the unchanged label below then proves that
		// polling ended with the close.
		device.stop();
		device = null;
		Thread.sleep(400);
		assertEquals("Port 0: SIM-PG40 - G0", onEdt(() -> String.valueOf(combo("deviceComboRef").getSelectedItem())));
		host.openToolbar();
		// Opening again polls the stopped device, which turns the selection into No device.
		await("No device", () -> String.valueOf(combo("deviceComboRef").getSelectedItem()));
	}

	@Test
	public void selectsDevicesAndTreatsAnEmptyPortAsInvalid() throws Exception {
		// Single mode gives four ports; port 3 has no label, and the list is enabled once the
		// device has answered.
		assertEquals("[Port 0: SIM-PG40 - G0, Port 1: SIM-PG80 - SN80101, Port 2: SIM-IOL25 - G2, Port 3] true",
				onEdt(() -> items(combo("deviceComboRef")) + " " + combo("deviceComboRef").isEnabled()));
		select(1);
		// Port 1 reports 40 mm, shown both in the table's first row and on the grip position
		// label.
		await("0: Position: 40 mm 40.00", () -> cell(0) + " " + text("gripPositionLabel"));
		select(3);
		// Port 3 has nothing attached: the state is INVALID, home is off, no presets load and the
		// first row shows a dash.
		await("State: INVALID false 0 0: -", () -> text("statusLabel") + " " + enabled("homeButton") + " "
				+ combo("presetCombo").getItemCount() + " " + cell(0));
		select(0);
		// Back on port 0, the toolbar returns to its first state with eight presets.
		await("State: NOT INITIALIZED true 8", () -> text("statusLabel") + " " + enabled("homeButton") + " "
				+ combo("presetCombo").getItemCount());
	}

	@Test
	public void bottomLineFollowsTheDevice() throws Exception {
		await("Position: 20 mm 100% \u25CF", () -> text("valueSummaryLabel") + " " + text("conditionLabel") + " " + text("conditionDotLabel"));
		click("homeButton");
		// Homing enables the port 0 gripper and moves it from 20 mm to 40 mm.
		await("State: ENABLED Position: 40 mm", () -> text("statusLabel") + " " + text("valueSummaryLabel"));
	}

	@Test
	public void valueTabFollowsValuesAndSelection() throws Exception {
		// Row 4 has no value and shows a dash; row 2 is not checked here.
		assertEquals("0: Position: 20 mm|1: Grip force: 0 N|3: Grip count: 0|4: -", onEdt(() -> cell(0) + "|" + cell(1) + "|" + cell(3) + "|" + cell(4)));
		click("homeButton");
		await("0: Position: 40 mm", () -> cell(0));
		select(2);
		// Each port keeps its own values: port 2 shows 12.5 mm, port 3 a dash, and returning to
		// port 2 brings its value back.
		await("0: Position: 12.5 mm", () -> cell(0));
		select(3);
		await("0: -", () -> cell(0));
		select(2);
		await("0: Position: 12.5 mm", () -> cell(0));
	}

	@Test
	public void enableDisableHomeReachTheDeviceAndFollowTheStateRules() throws Exception {
		// The order is enable, disable, home; before homing, only home is on.
		assertEquals("false false true", onEdt(() -> buttons()));
		click("homeButton");
		await("State: ENABLED false true true", () -> text("statusLabel") + " " + buttons());
		click("disableButton");
		// Disabled turns enable on and disable off; home stays on in every state of this test.
		await("State: DISABLED true false true", () -> text("statusLabel") + " " + buttons());
		click("enableButton");
		await("State: ENABLED false true true", () -> text("statusLabel") + " " + buttons());
	}

	@Test
	public void presetsLoadWithTagsAndGripReleaseSendTheSelectedOne() throws Exception {
		click("homeButton");
		// Presets are enabled after homing, and their labels take the form index, space, colon,
		// name.
		await("true 0 : Preset 0 7 : Preset 7", () -> combo("presetCombo").isEnabled() + " " + combo("presetCombo").getItemAt(0) + " "
				+ combo("presetCombo").getItemAt(7));
		onEdt(() -> { combo("presetCombo").setSelectedIndex(5); return null; });
		// Each line of the preset list is one parameter of preset 5 with its unit, followed by a
		// bar.
		await("No part limit: 1 mm|Release limit: 30 mm|Force factor: 80 %|Grip speed: 100 mm/s|Grip acceleration: 1000 mm/s\u00b2|"
				+ "Release speed: 100 mm/s|Release acceleration: 1000 mm/s\u00b2|", () -> {
					ListModel<?> m = this.<JList<?>>w("presetList").getModel();
					String all = "";
					for (int i = 0; i < m.getSize(); i++) all += m.getElementAt(i) + "|";
					return all;
				});
		click("bigActionReleaseButton");
		// The release stops at 30 mm, the release limit of preset 5 shown above.
		await("State: RELEASED Position: 30 mm", () -> text("statusLabel") + " " + text("valueSummaryLabel"));
		click("bigActionGripButton");
		// 112 N is 80 % of 140 N, matching the force factor of preset 5.
		await("State: HOLDING 1: Grip force: 112 N", () -> text("statusLabel") + " " + cell(1));
	}

	@Test
	public void slidersTakeTheProfileAndFlexCommandsSendThem() throws Exception {
		click("homeButton");
		// Tab 1 holds the flex sliders; after homing, its labels show the device's profile and the
		// grip speed slider starts disabled.
		onEdt(() -> { this.<JTabbedPane>w("tabbedPane").setSelectedIndex(1); return null; });
		await("20.00 70 40.00 true false", () -> text("gripPositionLabel") + " " + text("gripForceLabel") + " "
				+ text("relPositionLabel") + " " + enabled("gripPositionSlider") + " " + enabled("gripSpeedSlider"));
		onEdt(() -> {
			// These values are slider positions, not mm or N; the states after grip and release
			// show what the device did with them.
			this.<JSlider>w("gripPositionSlider").setValue(2500);
			this.<JSlider>w("gripForceSlider").setValue(10000);
			this.<JSlider>w("relPositionSlider").setValue(2500);
			return null;
		});
		click("bigActionGripButton");
		await("State: HOLDING Position: 20 mm 1: Grip force: 140 N", () -> text("statusLabel") + " " + text("valueSummaryLabel") + " " + cell(1));
		click("bigActionReleaseButton");
		await("State: RELEASED Position: 10 mm", () -> text("statusLabel") + " " + text("valueSummaryLabel"));
		click("gripAutoCheckbox");
		// Checking auto enables the speed slider and shows 100; unchecking disables it, resets it
		// to 0 and clears its label.
		assertEquals("true 100", onEdt(() -> enabled("gripSpeedSlider") + " " + text("gripSpeedLabel")));
		click("gripAutoCheckbox");
		assertEquals("false 0 ", onEdt(() -> enabled("gripSpeedSlider") + " " + this.<JSlider>w("gripSpeedSlider").getValue() + " " + text("gripSpeedLabel")));
	}

	@Test
	public void infoButtonOpensTheHelp() throws Exception {
		// No answers are given, so the help dialog is closed with OK after its text has been
		// recorded.
		try (Dialogs d = Dialogs.answer()) {
			click("infoButton");
			assertTrue(d.await(1, 5000).toString().contains("IGRIP"));
		}
	}

	@Test
	public void aDeviceThatGoesAwayIsClearedAndRecoversWhenBack() throws Exception {
		// Eight presets prove the device's data loaded before the device is stopped.
		await("8", () -> String.valueOf(combo("presetCombo").getItemCount()));
		device.stop();
		// Losing the device sets the port list to No device and disables it, sets INVALID, turns
		// home off and empties the presets.
		await("No device false State: INVALID false 0", () -> combo("deviceComboRef").getSelectedItem() + " "
				+ combo("deviceComboRef").isEnabled() + " " + text("statusLabel") + " " + enabled("homeButton") + " "
				+ combo("presetCombo").getItemCount());
		device = GriplinkDevice.start("127.0.0.2", 80, 10001, false);
		// A device started again at the same address is found without reopening the toolbar.
		await("Port 0: SIM-PG40 - G0 true State: NOT INITIALIZED 0 : Preset 0", () -> combo("deviceComboRef").getSelectedItem() + " "
				+ combo("deviceComboRef").isEnabled() + " " + text("statusLabel") + " " + combo("presetCombo").getItemAt(0));
	}

	@Test
	public void worksInToolIoMode() throws Exception {
		host.closeToolbar();
		// The Ethernet device is stopped, so only the daemon can answer.
		device.stop();
		device = null;
		onEdt(() -> { ((GriplinkInstallationNodeView) host.installationView()).rdbModeToolIO.doClick(); return null; });
		poll(() -> health().contains("READY")); // Tool I/O access is permitted shortly after the switch
		host.openToolbar();
		// The same port label arrives through the daemon, and the grip speed unit reads mm/s.
		await("Port 0: SIM-PG40 - G0 mm/s", () -> combo("deviceComboRef").getSelectedItem() + " " + text("gripSpeedUnitLabel"));
		click("homeButton");
		await("State: ENABLED", () -> text("statusLabel"));
		click("bigActionGripButton");
		await("State: HOLDING", () -> text("statusLabel"));
	}

	// ---- helpers --------------------------------------------------------------------------------

	/** A widget of the toolbar, by its field name. */
	@SuppressWarnings("unchecked")
	private <T> T w(String field) throws Exception {
		// Renaming a toolbar field makes getDeclaredField throw NoSuchFieldException; a wrong type
		// surfaces only where the caller uses the widget, as a ClassCastException.
		Field f = GriplinkToolbarContribution.class.getDeclaredField(field);
		f.setAccessible(true);
		return (T) f.get(host.toolbar());
	}

	private JComboBox<?> combo(String field) throws Exception {
		return w(field);
	}

	private String text(String label) throws Exception {
		return this.<JLabel>w(label).getText();
	}

	private boolean enabled(String widget) throws Exception {
		return this.<javax.swing.JComponent>w(widget).isEnabled();
	}

	private String buttons() throws Exception {
		// The order enable, disable, home matches the three-flag strings in the state test.
		return enabled("enableButton") + " " + enabled("disableButton") + " " + enabled("homeButton");
	}

	private String cell(int row) throws Exception {
		return String.valueOf(this.<JTable>w("valuesTable").getValueAt(row, 0));
	}

	private void click(String button) throws Exception {
		// invokeAndWait returns only after doClick has run the listeners on the event thread.
		onEdt(() -> { this.<AbstractButton>w(button).doClick(); return null; });
	}

	private void select(int port) throws Exception {
		onEdt(() -> { combo("deviceComboRef").setSelectedIndex(port); return null; });
	}
}
