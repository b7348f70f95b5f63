/*
 * Root of the node views. It holds the style and loads the "GriplinkLocals" bundle for the default
 * locale through UTF8Control. buildBasicUI switches the given frame to BorderLayout, which
 * buildPanelUI relies on when adding to BorderLayout.CENTER.
 */
package com.torrelin.griplink.impl.program.templ;

import com.torrelin.griplink.impl.common.UTF8Control;
import com.torrelin.griplink.impl.style.Style;

import java.awt.BorderLayout;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class GriplinkProgramNodeView {

	protected final Style style;
	protected ResourceBundle localResources;
	protected JLabel lblHeader;
	private JPanel pnlMainFrame;
	// ======================================================
	// == Constructor

	protected GriplinkProgramNodeView(Style style) {
		this.style = style;
		// ResourceBundle.getBundle throws MissingResourceException if no matching bundle is found.
		this.localResources = ResourceBundle.getBundle("GriplinkLocals", Locale.getDefault(), new UTF8Control());
	}

	// ======================================================
	// == Protected methods
	protected void buildBasicUI(JPanel panelMainFrame) {
		panelMainFrame.setLayout(new BorderLayout());
		this.pnlMainFrame = panelMainFrame;
	}
}
