/*
 * Gson-mapped description of the device attached to a port: identity strings, state, tag, preset
 * count and the list of command names.
 */
package com.torrelin.griplink.impl.api.v2.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Attached device root object. */
public class DeviceV2 {
	@SerializedName("vendor")            public String vendor;
	@SerializedName("model")             public String model;
	@SerializedName("sn")                public String sn;       // serial number
	@SerializedName("state")             public String state;
	@SerializedName("tag")               public String tag;

	@SerializedName("presets")           public int presets;
	/**
	 * Stays null if the JSON has no commands key, so callers must check before iterating.
	 */
	@SerializedName("commands")          public List<String> commands;
}
