/*
 * Plain recipe holder with a boxed, so nullable, id, a tag and a Float parameter array.
 */
package com.torrelin.griplink.impl.common;

public class Recipe {
	public Integer id;
	public String tag;
	public Float[] params;
}
