/*
 * Stand-in for the robot host's API (com.ur.urcap.api), not the real API: only the types and members
 * that this plug-in calls, written from its callers so that the plug-in builds and runs here.
 */
package com.ur.urcap.api.domain.resource.tooliointerface.control;

/** Asks for control of the tool flange's I/O and is told when it is granted or taken back. */
public interface ToolIOInterfaceController {
	void onControlGranted(ToolIOInterfaceControlEvent event);

	void onControlToBeRevoked(ToolIOInterfaceControlEvent event);
}
