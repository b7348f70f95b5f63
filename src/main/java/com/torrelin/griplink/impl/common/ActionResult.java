package com.torrelin.griplink.impl.common;

/**
 * Dataholder for the status and error message of a performed action.
 */
public class ActionResult {
	/**
	 * Plain mutable holder. No status codes are defined here, and errormsg may stay null.
	 */
	public int status;
	public String errormsg;
}
