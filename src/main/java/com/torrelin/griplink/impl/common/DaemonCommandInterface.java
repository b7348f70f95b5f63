package com.torrelin.griplink.impl.common;

/**
 * The caller parameter has this same type, so one implementation both issues commands and receives
 * processDaemonCmdResponse and processDaemonCmdError callbacks.
 */
public interface DaemonCommandInterface {
	public static final String DAEMON_CMD_PREFIX = "DAEMON_";
	
	/**
	 * Perform daemon command.
	 * @param command	- command to perform (DAEMON_GET_DEVSTATE for instance)
	 */
	public void performDaemonCmd(String command, DaemonCommandInterface caller, boolean checkToolIOConfig);
	
	/**
	 * Process daemon command response.
	 * 
	 * @param command	- command issued (DAEMON_GET_DEVSTATE for instance)
	 * @param jsonString - JSON string returned
	 */
	public void processDaemonCmdResponse(String command, String jsonString);
	
	
	/**
	 * Process daemon command error response.
	 * 
	 * @param command	- command issued (DAEMON_GET_DEVSTATE for instance)
	 * @param e			- exception generated
	 * 
	 */
	public void processDaemonCmdError(String command, Exception e, String responseMsg);
}
