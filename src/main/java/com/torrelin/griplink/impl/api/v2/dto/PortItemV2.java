/*
 * Gson-mapped port record: its id, vendor and product ids, and the attached device.
 */
package com.torrelin.griplink.impl.api.v2.dto;

import com.google.gson.annotations.SerializedName;

/** A single port record. */
public class PortItemV2 {
	@SerializedName("id")            public int id;
	/**
	 * Starts at -1, so a port whose JSON lacks this key keeps -1.
	 */
	@SerializedName("vid")           public int vid = -1;
	@SerializedName("pid")           public int pid = -1;
	@SerializedName("device")        public DeviceV2 device;
}
