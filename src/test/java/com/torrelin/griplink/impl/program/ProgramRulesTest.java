package com.torrelin.griplink.impl.program;

import static com.torrelin.griplink.impl.testutil.Ui.click;
import static com.torrelin.griplink.impl.testutil.Ui.find;
import static com.torrelin.griplink.impl.testutil.Ui.onEdt;
import static com.torrelin.griplink.impl.testutil.Ui.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrelin.griplink.impl.program.api.PortDirectory;
import com.torrelin.griplink.impl.program.api.PresetDirectory;
import com.torrelin.griplink.impl.testutil.Ui;
import com.ur.urcap.api.contribution.ProgramNodeContribution;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

import standin.device.GriplinkDevice;
import standin.host.Host;

/**
 * Rules the program nodes share: the port list (4 ports for one controller, 32 behind a proxy,
 * labelled from the device), the preset list (tags from the device, else plain presets) and a
 * stored port the mode no longer offers.
 */
public class ProgramRulesTest extends ProgramNodeTestBase {

	/** Each test starts only what it needs. */
	@Override
	public void start() {
	}

	@Test
	public void portListsFollowTheModeAndLabelTheDevices() throws Exception {
		device = GriplinkDevice.start("127.0.0.2", 80, 10001, false);
		// Port 3 carries no label, so a colon in an item marks a port the device named.
		assertEquals("[Port 0: SIM-PG40 - G0, Port 1: SIM-PG80 - SN80101, Port 2: SIM-IOL25 - G2, Port 3]",
				ports("127.0.0.2", false).toString());
		// Proxy mode lists 32 ports; port 1 keeps the device's label, while port 31 stays plain.
		List<Object> proxy = ports("127.0.0.2", true);
		assertEquals(32, proxy.size());
		assertEquals("Port 1: SIM-PG80 - SN80101|Port 31", proxy.get(1) + "|" + proxy.get(31));
		// Nobody answers: the plain list of the mode.
		assertEquals("[Port 0, Port 1, Port 2, Port 3]", ports("127.0.0.9", false).toString());
	}

	@Test
	public void presetListsShowTheDeviceTagsOrPlainPresets() throws Exception {
		device = GriplinkDevice.start("127.0.0.2", 80, 10001, false);
		// The raw line goes to the device to tag preset 2 of port 0 with Box. Reading one byte
		// waits for the reply, so the tag is stored before presets(0) asks.
		try (Socket s = new Socket("127.0.0.2", 10001)) {
			OutputStream out = s.getOutputStream();
			out.write("GRIPCFGF[0][2]=['Box',1,20,50,100,1000,100,1000,0]\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			s.getInputStream().read();
		}
		List<Object> tagged = presets(0);
		assertEquals(8, tagged.size());
		// Preset 1 has no tag and repeats its plain name after the colon; preset 2 shows the tag
		// written above.
		assertEquals("Preset 1: Preset 1|Preset 2: Box", tagged.get(1) + "|" + tagged.get(2));
		// Port 3 has no gripper: eight presets without tags.
		List<Object> plain = presets(3);
		assertEquals("Preset 0|Preset 7|8", plain.get(0) + "|" + plain.get(7) + "|" + plain.size());
	}

	@Test
	public void thePresetsOfAPortNoLongerChosenAreNotShown() throws Exception {
		device = GriplinkDevice.start("127.0.0.2", 80, 10001, false);
		// Ports 0 and 1 get different tags on preset 2, so the list that ends up shown tells which
		// port's load won.
		tcp("GRIPCFGF[0][2]=['Box',1,20,50,100,1000,100,1000,0]");
		tcp("GRIPCFGF[1][2]=['Cup',1,20,50,100,1000,100,1000,0]");
		host = new Host();
		host.load();
		final GriplinkProgramNodeGripView view = (GriplinkProgramNodeGripView) host.viewOf(host.addNode(GriplinkProgramNodeGripService.class));
		// Recording starts before any selection, so even a list that is replaced at once leaves
		// its items in the record.
		final StringBuilder shown = added(view.cobAssignedPreset);
		// Port 0, then at once port 1: port 0's list arrives first and is dropped.
		assertTrue(poll(() -> String.valueOf(view.cobAssignedPort.getItemAt(0)).contains(":")));
		// Both selections run in one event-thread task, so nothing from port 0's load can be shown
		// between them.
		onEdt(() -> { view.cobAssignedPort.setSelectedIndex(0); view.cobAssignedPort.setSelectedIndex(1); });
		assertTrue(poll(() -> "Preset 2: Cup".equals(String.valueOf(view.cobAssignedPreset.getItemAt(2)))));
		// Box never appearing in the record proves port 0's list was dropped, not shown and then
		// replaced.
		assertEquals(false, shown.toString().contains("Box"));
	}

	@Test
	public void theValuesOfAPortNoLongerChosenAreNotShown() throws Exception {
		device = GriplinkDevice.start("127.0.0.2", 80, 10001, false);
		host = new Host();
		host.load();
		for (Class<?> node : new Class<?>[] { GriplinkProgramNodeSetValueService.class, GriplinkProgramNodeValueService.class,
				GriplinkProgramNodeWaitValueService.class }) {
			JPanel p = host.showNode(host.addNode(node));
			final JComboBox<?> ports = find(p, "cobAssignedPort#0");
			final StringBuilder shown = added(Ui.<JComboBox<?>>find(p, "cobValueIndex#0"));
			// Port 0 (values of its device), then port 3 (plain indices 0..7) while port 0's load runs.
			assertTrue(poll(() -> String.valueOf(ports.getItemAt(0)).contains(":")));
			// The 50 ms sleep on the event thread gives port 0's load time to start before port 3
			// is chosen.
			onEdt(() -> { ports.setSelectedIndex(0); Thread.sleep(50); ports.setSelectedIndex(3); return null; });
			// Index 7 is the last of port 3's eight plain indices, so its arrival marks the end of
			// port 3's list.
			assertTrue(poll(() -> shown.toString().endsWith("Index 7|")));
			// The node's simple name is the failure message, so a failure tells which of the three
			// nodes showed port 0's values.
			assertEquals(node.getSimpleName(), false, shown.toString().contains("Position"));
		}
	}

	@Test
	public void aPortOnlyTheProxyModeOffersIsDroppedInSingleMode() throws Exception {
		host = new Host();
		host.load();
		host.openInstallation();
		// Proxy mode is chosen before the node is added, so its port list is built with 32
		// entries.
		click(host.installationPanel(), "rdbProxyController#0");
		ProgramNodeContribution home = host.addNode(GriplinkProgramNodeHomeService.class);
		final GriplinkProgramNodeHomeView view = (GriplinkProgramNodeHomeView) host.viewOf(home);
		assertEquals(32, (int) onEdt(() -> view.cobAssignedPort.getItemCount()));
		// Index 10 exists only in proxy mode; single mode offers ports 0 to 3.
		SwingUtilities.invokeAndWait(() -> view.cobAssignedPort.setSelectedIndex(10));
		host.hideNode();
		// The default of -9 differs from any stored port, so this also proves the key was written.
		assertEquals(10, host.dataModelOf(home).get("homeAssignedPort", -9));
		click(host.installationPanel(), "rdbSingleController#0");
		host.showNode(home);
		// Showing the node again in single mode replaces the stored port with -1.
		assertEquals(-1, host.dataModelOf(home).get("homeAssignedPort", -9));
		// With no valid port, the node writes no GL_HOME call into the script.
		assertEquals(false, host.generateScript().contains("\nGL_HOME("));
	}

	/** Each item added to the list from now on, as "item|". */
	private static StringBuilder added(final JComboBox<?> list) throws Exception {
		final StringBuilder shown = new StringBuilder();
		onEdt(() -> list.getModel().addListDataListener(new ListDataListener() {
			// Each added interval records only its first item, the one at index0.
			public void intervalAdded(ListDataEvent e) { shown.append(list.getItemAt(e.getIndex0())).append('|'); }
			public void intervalRemoved(ListDataEvent e) {}
			public void contentsChanged(ListDataEvent e) {}
		}));
		return shown;
	}

	private static List<Object> ports(String address, boolean proxyMode) throws Exception {
		// If no list arrives within five seconds, poll returns null and the ArrayList copy throws,
		// failing the test.
		final BlockingQueue<List<?>> result = new ArrayBlockingQueue<List<?>>(1);
		PortDirectory.loadPortsFromDevice(address, proxyMode, ports -> result.add(ports));
		return new ArrayList<Object>(result.poll(5, TimeUnit.SECONDS));
	}

	private static List<Object> presets(int port) throws Exception {
		final BlockingQueue<List<?>> result = new ArrayBlockingQueue<List<?>>(1);
		// 8 is the preset count passed in; both results in the preset test have that many entries,
		// tagged or plain.
		PresetDirectory.loadPresetsWithFallback("127.0.0.2", port, 8, presets -> result.add(presets));
		return new ArrayList<Object>(result.poll(5, TimeUnit.SECONDS));
	}
}
