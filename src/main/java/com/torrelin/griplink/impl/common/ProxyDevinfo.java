/*
 * Plain holder of device fields such as type, label, port count, role and master address.
 */
package com.torrelin.griplink.impl.common;

public class ProxyDevinfo {
	public String type;
	public int sn;
	public String label;
	public int num_ports;
	public int role;
	public String master_addr;
	public long slot_idx;
}
