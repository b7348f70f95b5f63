/*
 * Stand-in for the robot host's API (com.ur.urcap.api), not the real API: only the types and members
 * that this plug-in calls, written from its callers so that the plug-in builds and runs here.
 */
package com.ur.urcap.api.domain.resource.tooliointerface;

/** Settings of the tool flange's serial interface. */
public interface CommunicationInterfaceConfig extends AnalogInputModeConfig {

	enum BaudRate { BAUD_115200 }

	enum Parity { NONE, ODD, EVEN }

	enum StopBits { ONE }

	BaudRate getBaudRate();

	Parity getParity();

	StopBits getStopBits();

	double getRxIdleChars();

	double getTxIdleChars();
}
