/*
 * Stand-in for the robot host's API (com.ur.urcap.api), not the real API: only the types and members
 * that this plug-in calls, written from its callers so that the plug-in builds and runs here.
 */
package com.ur.urcap.api.contribution.installation.swing;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.domain.data.DataModel;
import java.util.Locale;

/** Creates the view and the contribution of an installation node. */
public interface SwingInstallationNodeService<C extends InstallationNodeContribution, V extends SwingInstallationNodeView<C>> {
	String getTitle(Locale locale);

	V createView(ViewAPIProvider apiProvider);

	C createInstallationNode(InstallationAPIProvider apiProvider, V view, DataModel model, CreationContext context);
}
