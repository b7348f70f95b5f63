package com.torrelin.griplink.impl.toolbar.ui;

import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.program.api.PortDirectory;
import com.torrelin.griplink.impl.toolbar.model.DeviceV2;
import com.torrelin.griplink.impl.toolbar.state.DeviceIdentity;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Owns the device combo: fills it from the polled port list, keeps the selection by port id,
 * enables it while ports are listed and disables it on the placeholder. It decides whether the
 * selected gripper's identity changed, which is what triggers a new preset schema. Call on the EDT.
 */
public class DeviceComboController {

	/**
	 * Notified when the selection moves to another port or another gripper, and when no port is
	 * left.
	 */
	public interface Callbacks {
		void onDeviceSelected(DeviceV2 device);

		void onDeviceIdentityChanged(DeviceV2 newDevice, DeviceIdentity newIdentity);

		void onNoDevicesAvailable();
	}

	private static final String PLACEHOLDER = "No device";

	private final JComboBox combo;
	private final Callbacks callbacks;

	/** Set while the combo is filled here, so the combo's own events are ignored. */
	private boolean suppressEvents = false;

	/** Identity of the last selected gripper; null after the placeholder or a transport error. */
	private DeviceIdentity lastIdentity = null;
	private Integer lastSelectedId = null;

	public DeviceComboController(JComboBox combo, Callbacks callbacks) {
		this.combo = combo;
		this.callbacks = callbacks;
		showPlaceholder();
		combo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (suppressEvents) return;
				onSelection(getSelectedDevice());
			}
		});
	}

	/**
	 * Rebuilds the list. The previous port stays selected if it is still listed, otherwise the
	 * first port is selected. Ports without a gripper are listed like invalid ports, as "Port N".
	 * The devices were delivered by a successful poll, so the transport state is not needed to
	 * list them.
	 */
	public void updateDevices(DeviceV2[] devices, boolean transportHealthy) {
		Integer keepId = lastSelectedId;
		suppressEvents = true;
		try {
			combo.removeAllItems();
			int selectIndex = 0;
			if (devices != null) {
				for (DeviceV2 d : devices) {
					if (d == null) continue;
					if (keepId != null && keepId.equals(d.getId())) selectIndex = combo.getItemCount();
					combo.addItem(new DeviceItem(d));
				}
			}
			if (combo.getItemCount() == 0) {
				showPlaceholder();
			} else {
				combo.setSelectedIndex(selectIndex);
				combo.setEnabled(true);
			}
		} finally {
			suppressEvents = false;
		}

		DeviceV2 selected = getSelectedDevice();
		if (selected == null) {
			lastIdentity = null;
			lastSelectedId = null;
			callbacks.onNoDevicesAvailable();
			return;
		}
		onSelection(selected);
	}

	/**
	 * The selected device, or null on the placeholder.
	 */
	public DeviceV2 getSelectedDevice() {
		Object item = combo.getSelectedItem();
		return (item instanceof DeviceItem) ? ((DeviceItem) item).device : null;
	}

	/**
	 * True when the transport works again but the combo still shows the placeholder.
	 */
	public boolean needsRefresh(boolean transportHealthy) {
		return transportHealthy && getSelectedDevice() == null;
	}

	/**
	 * Shows the placeholder and forgets the last gripper, so the next listed gripper counts as a
	 * new identity and its preset schema is requested again.
	 */
	public void handleTransportError() {
		GriplinkLog.debug("[DeviceCombo] Transport error: showing placeholder");
		suppressEvents = true;
		try {
			showPlaceholder();
		} finally {
			suppressEvents = false;
		}
		lastIdentity = null;
		lastSelectedId = null;
	}

	private void showPlaceholder() {
		combo.removeAllItems();
		combo.addItem(PLACEHOLDER);
		combo.setEnabled(false);
	}

	private void onSelection(DeviceV2 device) {
		if (device == null) return;
		Integer previousId = lastSelectedId;
		lastSelectedId = device.getId();
		if (hasDeviceIdentityChanged(device)) {
			callbacks.onDeviceIdentityChanged(device, lastIdentity);
		} else if (previousId == null || !previousId.equals(device.getId())) {
			callbacks.onDeviceSelected(device);
		}
	}

	/**
	 * Check if device identity has changed (new device connected).
	 *
	 * @param newDevice the newly selected device
	 * @return true if device identity has changed (or is null when it wasn't before)
	 */
	private boolean hasDeviceIdentityChanged(DeviceV2 newDevice) {
		DeviceIdentity newIdentity = null;

		if (newDevice != null) {
			try {
				DeviceV2.GripperDeviceV2 gd = newDevice.getDevice();
				if (gd != null) {
					String sn = gd.sn;
					Integer vid = newDevice.getVid();
					Integer pid = newDevice.getPid();
					// Missing vid or pid is recorded as 0, so two devices that both lack them
					// compare on serial number alone.
					newIdentity = new DeviceIdentity(sn,
						vid != null ? vid.intValue() : 0,
						pid != null ? pid.intValue() : 0);
				}
			} catch (Throwable ignored) {}
		}

		// A device with no readable identity (no device block, or an exception while reading)
		// always counts as changed. In that case lastIdentity becomes null.
		boolean changed = (newIdentity == null || newIdentity.isChanged(lastIdentity));
		if (changed) {
			lastIdentity = newIdentity;
		}
		return changed;
	}

	/**
	 * Combo entry of one port, labelled like the program nodes' port combo: "Port 2: K72-3 - GRIP1",
	 * "Port 2: K72-3 - SN123" without a tag, "Port 2" without a gripper model.
	 */
	private static final class DeviceItem {
		final DeviceV2 device;

		DeviceItem(DeviceV2 device) {
			this.device = device;
		}

		@Override
		public String toString() {
			DeviceV2.GripperDeviceV2 gd = device.getDevice();
			return (gd == null) ? "Port " + device.getId() : PortDirectory.portLabel(device.getId(), gd.model, gd.tag, gd.sn);
		}
	}
}
