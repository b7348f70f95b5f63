/*
 * Stand-in for the robot host's API (com.ur.urcap.api), not the real API: only the types and members
 * that this plug-in calls, written from its callers so that the plug-in builds and runs here.
 */
package com.ur.urcap.api.contribution.toolbar.swing;

import com.ur.urcap.api.contribution.toolbar.ToolbarContext;

/** Creates a toolbar for the host's toolbar context. */
public interface SwingToolbarService {
	SwingToolbarContribution createToolbar(ToolbarContext context);
}
