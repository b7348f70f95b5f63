/*
 * Gson-mapped wrapper whose items key holds the list of port records.
 */
package com.torrelin.griplink.impl.api.v2.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Collection of ports. */
public class PortsV2 {
	@SerializedName("items")         public List<PortItemV2> items;

}
