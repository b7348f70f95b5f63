/*
 * Pairs a Series value with the DeviceState of one device.
 */
package com.torrelin.griplink.impl.common;

public class Device {
	public Series series;
	public DeviceState state;
}
