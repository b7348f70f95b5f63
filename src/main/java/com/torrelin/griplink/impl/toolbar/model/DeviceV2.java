package com.torrelin.griplink.impl.toolbar.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One port item of GET /api/v2 (ports.items[]): port id, vid/pid and the attached gripper, if
 * any. A superset of api.v2.dto.PortItemV2/DeviceV2 with the values, profile and condition the
 * toolbar shows.
 */
public class DeviceV2 {

	@SerializedName("id")
	private Integer id;

	@SerializedName("vid")
	private Integer vid;

	@SerializedName("pid")
	private Integer pid;

	/**
	 * Null when no gripper is attached to the port.
	 */
	@SerializedName("device")
	public GripperDeviceV2 device;

	public Integer getId() {
		return id;
	}

	public Integer getVid() {
		return vid;
	}

	public Integer getPid() {
		return pid;
	}

	public GripperDeviceV2 getDevice() {
		return device;
	}

	/**
	 * Command tokens of the gripper, or null without a device block.
	 */
	public List<String> getCommands() {
		return device != null ? device.commands : null;
	}

	/**
	 * Device state string, e.g. "DS_ENABLED", or null without a device block.
	 */
	public String getStatus() {
		return device != null ? device.state : null;
	}

	public double getCurrentPosition() {
		return valueByUnit("mm");
	}

	public double getCurrentForce() {
		return valueByUnit("N");
	}

	public double getCurrentSpeed() {
		return valueByUnit("mm/s");
	}

	/**
	 * Valid only when the device reports a condition of 0 or more; null or negative means not
	 * available.
	 */
	public boolean isConditionValid() {
		return device != null && device.condition != null && device.condition.doubleValue() >= 0.0;
	}

	public Double getConditionPercent() {
		return device != null ? device.condition : null;
	}

	public boolean hasProfile() {
		return device != null && device.profile != null && device.profile.getProperties() != null;
	}

	/**
	 * Never null; without a profile every range is the empty default range.
	 */
	public ProfileLimitsAdapter getProfileLimits() {
		return new ProfileLimitsAdapter(device != null ? device.profile : (DeviceProfileV2) null);
	}

	/**
	 * Key of the gripper type ("vid:pid:model"); limits are applied once per key. Null without a
	 * device block.
	 */
	public String getDeviceTypeKey() {
		if (device == null) return null;
		return vid + ":" + pid + ":" + device.model;
	}

	public String debugInfo() {
		if (device == null) {
			return "id=" + id + " (no device)";
		}
		return "id=" + id + ", vid=" + vid + ", pid=" + pid + ", " + device.vendor + " " + device.model
				+ " (SN: " + device.sn + ", tag: " + device.tag + "), state=" + device.state
				+ ", presets=" + device.presets + ", commands=" + device.commands;
	}

	/**
	 * First value item with the given unit, 0 when there is none.
	 */
	private double valueByUnit(String unit) {
		if (device == null || device.values == null || device.values.items == null) return 0.0;
		for (ValueItemV2 item : device.values.items) {
			if (item != null && unit.equals(item.unit) && item.value != null) {
				return item.value.doubleValue();
			}
		}
		return 0.0;
	}

	/**
	 * The gripper attached to a port.
	 */
	public static class GripperDeviceV2 {
		@SerializedName("vendor")
		public String vendor;

		@SerializedName("model")
		public String model;

		@SerializedName("sn")
		public String sn;

		@SerializedName("tag")
		public String tag;

		@SerializedName("state")
		public String state;

		/**
		 * Number of preset slots; null when absent.
		 */
		@SerializedName("presets")
		public Integer presets;

		@SerializedName("commands")
		public List<String> commands;

		@SerializedName("values")
		public ValuesV2 values;

		@SerializedName("profile")
		public DeviceProfileV2 profile;

		/**
		 * Condition in percent; null when the device reports none.
		 */
		@SerializedName("condition")
		public Double condition;
	}

	/**
	 * Container of the live value items; item 0 feeds the bottom line.
	 */
	public static class ValuesV2 {
		@SerializedName("items")
		public List<ValueItemV2> items;
	}

	/**
	 * One live value: description, unit and number.
	 */
	public static class ValueItemV2 {
		@SerializedName("descr")
		public String descr;

		@SerializedName("unit")
		public String unit;

		@SerializedName("value")
		public Double value;
	}
}
