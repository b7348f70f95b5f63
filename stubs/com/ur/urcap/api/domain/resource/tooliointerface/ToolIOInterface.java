/*
 * Stand-in for the robot host's API (com.ur.urcap.api), not the real API: only the types and members
 * that this plug-in calls, written from its callers so that the plug-in builds and runs here.
 */
package com.ur.urcap.api.domain.resource.tooliointerface;

/** The tool flange's I/O as it is set now. */
public interface ToolIOInterface {

	enum OutputVoltage { OUTPUT_VOLTAGE_0V, OUTPUT_VOLTAGE_24V }

	OutputVoltage getOutputVoltage();

	AnalogInputModeConfig getAnalogInputModeConfig();
}
