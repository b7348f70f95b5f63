package com.torrelin.griplink.impl.toolbar.model;

import com.google.gson.annotations.SerializedName;

/**
 * Values of one preset slot, body of GET /api/v2/ports/{id}/presets/{idx}:
 * {"id": idx, "tag": str, "values": [num, ...]}. Value i belongs to schema parameter i.
 */
public class PresetValuesV2 {
	@SerializedName("id")
	private int id;

	@SerializedName("tag")
	private String tag;

	@SerializedName("values")
	private double[] values;

	public int getId() {
		return id;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Null when the key is absent.
	 */
	public double[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		return "PresetValues{id=" + id + ", tag='" + tag + "', values=" + java.util.Arrays.toString(values) + '}';
	}
}
