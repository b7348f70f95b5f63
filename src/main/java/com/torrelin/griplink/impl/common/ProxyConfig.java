/*
 * Plain holder that groups the common, master and slave proxy settings as public fields.
 */
package com.torrelin.griplink.impl.common;

public class ProxyConfig {
	public ProxyConfigCommon common;
	public ProxyConfigMaster master;
	public ProxyConfigSlave slave;
}
