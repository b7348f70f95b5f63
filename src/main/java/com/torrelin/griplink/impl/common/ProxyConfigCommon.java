/*
 * Holds the shared proxy setting, a single integer role, as a public field.
 */
package com.torrelin.griplink.impl.common;

public class ProxyConfigCommon {
	public int role;
}
