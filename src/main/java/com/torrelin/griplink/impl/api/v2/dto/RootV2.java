package com.torrelin.griplink.impl.api.v2.dto;

import com.google.gson.annotations.SerializedName;

/** Root object of the payload. */
public class RootV2 {
	/**
	 * Either section is null when its key is missing from the payload.
	 */
	@SerializedName("info")          public DeviceInfoV2 info;
	@SerializedName("ports")         public PortsV2 ports;
}
