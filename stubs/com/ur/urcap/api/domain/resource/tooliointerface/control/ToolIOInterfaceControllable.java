/*
 * Stand-in for the robot host's API (com.ur.urcap.api), not the real API: only the types and members
 * that this plug-in calls, written from its callers so that the plug-in builds and runs here.
 */
package com.ur.urcap.api.domain.resource.tooliointerface.control;

import com.ur.urcap.api.domain.resource.tooliointerface.AnalogInputModeConfig;
import com.ur.urcap.api.domain.resource.tooliointerface.ToolIOInterface;

/** The tool flange's I/O, while control of it is held. */
public interface ToolIOInterfaceControllable {
	boolean hasControl();

	void setOutputVoltage(ToolIOInterface.OutputVoltage voltage);

	AnalogInputModeConfigFactory getAnalogInputModeConfigFactory();

	void setAnalogInputModeConfig(AnalogInputModeConfig config);
}
