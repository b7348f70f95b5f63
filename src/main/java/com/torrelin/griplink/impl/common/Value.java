/*
 * Plain public-field holder with an int id, descr and unit text, a Float res and a Float data
 * array.
 */
package com.torrelin.griplink.impl.common;

public class Value {
	public int id;
	public String descr;
	public String unit;
	public Float res;
	public Float[] data;
}
