/*
 * Fixed tool voltages and RS485 settings that the tool I/O controller writes when entering Tool
 * I/O mode, and checks against when testing whether the current tool configuration is valid.
 */
package com.torrelin.griplink.impl.tooliocontroller;

import com.ur.urcap.api.domain.resource.tooliointerface.CommunicationInterfaceConfig;
import com.ur.urcap.api.domain.resource.tooliointerface.ToolIOInterface;

public class GriplinkToolIOConstants {

	public static final ToolIOInterface.OutputVoltage TOOL_VOLTAGE_ON = ToolIOInterface.OutputVoltage.OUTPUT_VOLTAGE_24V;
	public static final ToolIOInterface.OutputVoltage TOOL_VOLTAGE_SHUTDOWN = ToolIOInterface.OutputVoltage.OUTPUT_VOLTAGE_0V;
	
	
	public static final CommunicationInterfaceConfig.BaudRate TOOL_IF_BAUDRATE_ON = CommunicationInterfaceConfig.BaudRate.BAUD_115200;
	public static final CommunicationInterfaceConfig.Parity TOOL_IF_PARITY_ON = CommunicationInterfaceConfig.Parity.NONE;
	public static final CommunicationInterfaceConfig.StopBits TOOL_IF_STOPBITS_ON = CommunicationInterfaceConfig.StopBits.ONE;
	/**
	 * Both idle values are written as they are on activation, but the validity check treats them
	 * as lower bounds, not exact matches.
	 */
	public static final double TOOL_IF_RXIDLE_ON = 1.5;
	public static final double TOOL_IF_TXIDLE_ON = 3.5;
	
}
