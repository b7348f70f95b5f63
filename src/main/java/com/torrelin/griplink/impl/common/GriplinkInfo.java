package com.torrelin.griplink.impl.common;

/**
 * Plain holder for device information fields, with no logic of its own.
 */
public class GriplinkInfo {
	public String type;
	public int sn;
	public long ts;
	public long session;
	public String swver;
	public String blver;
	public String blver_av;
	public String tag;
}
