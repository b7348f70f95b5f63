/*
 * Stand-in for the robot host's API (com.ur.urcap.api), not the real API: only the types and members
 * that this plug-in calls, written from its callers so that the plug-in builds and runs here.
 */
package com.ur.urcap.api.contribution.program;

import com.ur.urcap.api.domain.ProgramAPI;
import com.ur.urcap.api.domain.UserInterfaceAPI;

public interface ProgramAPIProvider {
	ProgramAPI getProgramAPI();

	UserInterfaceAPI getUserInterfaceAPI();
}
