/*
 * Stand-in for the robot host's API (com.ur.urcap.api), not the real API: only the types and members
 * that this plug-in calls, written from its callers so that the plug-in builds and runs here.
 */
package com.ur.urcap.api.contribution.installation.swing;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import javax.swing.JPanel;

public interface SwingInstallationNodeView<C extends InstallationNodeContribution> {
	void buildUI(JPanel panel, C contribution);
}
