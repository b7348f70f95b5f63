package com.torrelin.griplink.impl.toolbar.model;

import com.google.gson.annotations.SerializedName;

/**
 * Device profile of a port's gripper: {"properties": {"grip": {...}, "release": {...}}}.
 */
public class DeviceProfileV2 {
	@SerializedName("properties")
	public ProfilePropertiesV2 properties;

	/**
	 * May be null when the device sends a profile without properties.
	 */
	public ProfilePropertiesV2 getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return "DeviceProfile{" + properties + '}';
	}
}
