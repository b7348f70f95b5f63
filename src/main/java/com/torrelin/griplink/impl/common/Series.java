/*
 * Pairs a public Integer array ts with a public array of Value objects.
 */
package com.torrelin.griplink.impl.common;

public class Series {
	public Integer[] ts;
	public Value[] val;
}
