/*
 * Turns a tabbed pane's change event into a call to the GriplinkTabbedPaneAction given at
 * construction. It passes the type and index read from the name "type#index" and the selected tab.
 * Cast and parse failures are logged and the event is dropped.
 */
package com.torrelin.griplink.impl.listener;

import com.torrelin.griplink.impl.common.GriplinkLog;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that parses "type#index" from the tabbed pane's name before forwarding the
 * event with the selected tab index to the action.
 */
public class GriplinkTabbedPaneListener implements ChangeListener {

	private GriplinkTabbedPaneAction action;
	
	
	public GriplinkTabbedPaneListener(GriplinkTabbedPaneAction tabbedPaneAction) {
		this.action = tabbedPaneAction;
	}

	
	public void stateChanged(ChangeEvent changeEvent) {
		String elementName = "---";
		String elementType = "---";
		int elementIdx = -1;
		JTabbedPane tpnEvent;
		
		try {
			tpnEvent = (JTabbedPane)changeEvent.getSource();
		}
		
		catch (Exception exc) {
			GriplinkLog.logException(exc, "Failed to cast event source to tabbed pane");
			return;
		}
		
		
		elementName = tpnEvent.getName();

		
		try {
			// "#3" passes with an empty type, since only the "---" marker is rejected below, while
			// "tabs#-1" is stopped by the -1 check.
			elementType = elementName.split("#")[0];
			elementIdx = Integer.valueOf(elementName.split("#")[1]);
		}
		
		catch (Exception exc) {
			GriplinkLog.logException(exc, "Failed to get object type and/or index");
			return;
		}

		
		if (elementIdx == -1) {
			GriplinkLog.error("[LISTENER][TABBEDPANE] Handler validation failed: Invalid element index " + elementIdx);
			return;
		}

		
		if (elementType.equals("---")) {
			GriplinkLog.error("[LISTENER][TABBEDPANE] Handler validation failed: Invalid element type '" + elementType + "'");
			return;
		}
		
		
		// The selected tab is read at dispatch time, so it is already the new tab, or -1 when no
		// tab is selected.
		action.tabbedPaneAction(tpnEvent, elementType, elementIdx, tpnEvent.getSelectedIndex());
	}
	
}
