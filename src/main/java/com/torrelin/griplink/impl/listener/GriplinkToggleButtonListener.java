/*
 * Handles action events from toggle buttons named "type#index". It parses the name and forwards
 * the button, the type, the index and the button's selection state to a
 * GriplinkToggleButtonAction. A failed cast, split or parse is logged, and the event goes no
 * further.
 */
package com.torrelin.griplink.impl.listener;

import com.torrelin.griplink.impl.common.GriplinkLog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

public class GriplinkToggleButtonListener implements ActionListener {

	private GriplinkToggleButtonAction action;
	
	
	public GriplinkToggleButtonListener(GriplinkToggleButtonAction toggleButtonAction) {
		this.action = toggleButtonAction;
	}

	
	public void actionPerformed(ActionEvent actionEvent) {
		String elementName = "---";
		String elementType = "---";
		int elementIdx = -1;
		JToggleButton tbtEvent;
		
		try {
			tbtEvent = (JToggleButton)actionEvent.getSource();			
		}
		
		catch (Exception exc) {
			GriplinkLog.logException(exc, "Failed to cast event source to toggle button");
			return;
		}
		
		
		elementName = tbtEvent.getName();

		
		try {
			elementType = elementName.split("#")[0];
			// Only the first two '#'-separated parts are read, so "grip#2#x" still gives type
			// "grip" and index 2.
			elementIdx = Integer.valueOf(elementName.split("#")[1]);
		}
		
		catch (Exception exc) {
			GriplinkLog.logException(exc, "Failed to get object type and/or index");
			return;
		}

		
		// This only trips for a name that literally ends in "#-1", because a failed parse has
		// already returned.
		if (elementIdx == -1) {
			GriplinkLog.error("[LISTENER][TOGGLEBUTTON] Handler validation failed: Invalid element index " + elementIdx);
			return;
		}

		
		if (elementType.equals("---")) {
			GriplinkLog.error("[LISTENER][TOGGLEBUTTON] Handler validation failed: Invalid element type '" + elementType + "'");
			return;
		}
		
		
		// The selection state is read when the event is handled, so the action receives the
		// button's state at that moment.
		action.toggleButtonAction(tbtEvent, elementType, elementIdx, tbtEvent.isSelected());
	}
	
}
