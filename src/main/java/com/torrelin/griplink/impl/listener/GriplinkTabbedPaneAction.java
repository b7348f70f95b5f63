package com.torrelin.griplink.impl.listener;

import javax.swing.JTabbedPane;

/**
 * Callback for tabbed panes named "type#index". It receives the parsed type, the index and the
 * selected tab index.
 */
public interface GriplinkTabbedPaneAction {
	
	/**
	 * 
	 * @param tpn The tabbed pane that received the change event
	 * @param elementType The type attribute of this element
	 * @param elementIdx The index attribute of this element
	 * @param selectedIndex The index of the selected tab
	 */
	public void tabbedPaneAction(JTabbedPane tpn, String elementType, int elementIdx, int selectedIndex);
	
}
