/*
 * Gson-mapped record of device and link info; each field is filled from the JSON key named in its
 * SerializedName annotation.
 */
package com.torrelin.griplink.impl.api.v2.dto;

import com.google.gson.annotations.SerializedName;

/** Device and link provenance. */
public class DeviceInfoV2 {
	/**
	 * Left at 0 when the JSON omits the key, unlike PortItemV2, whose vid and pid start at -1.
	 */
	@SerializedName("vid")            public int vid;
	@SerializedName("pid")            public int pid;
	@SerializedName("vendor")         public String vendor;
	@SerializedName("device")         public String device;
	@SerializedName("sn")             public String sn;      // serial number
	@SerializedName("num_ports")      public int num_ports;
	@SerializedName("swver")          public String swver;
	@SerializedName("tag")            public String tag;
	@SerializedName("state")          public String state;
	@SerializedName("ipaddr")         public String ipaddr;
}
