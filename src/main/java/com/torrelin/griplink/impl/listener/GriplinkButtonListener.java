/*
 * Turns a button's action event into a call to the GriplinkButtonAction given at construction,
 * with type and index read from the button name "type#index". Cast or parse failures are logged
 * and the event is dropped, so the action is never called with an index of -1.
 */
package com.torrelin.griplink.impl.listener;

import com.torrelin.griplink.impl.common.GriplinkLog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Action listener that parses "type#index" from the button's name before forwarding the event
 * to the action.
 */
public class GriplinkButtonListener implements ActionListener {

	private GriplinkButtonAction action;
	
	
	public GriplinkButtonListener(GriplinkButtonAction buttonAction) {
		this.action = buttonAction;
	}

	
	public void actionPerformed(ActionEvent actionEvent) {
		String elementName = "---";
		String elementType = "---";
		int elementIdx = -1;
		JButton btnEvent;
		
		try {
			btnEvent = (JButton)actionEvent.getSource();
		}
		
		catch (Exception exc) {
			GriplinkLog.logException(exc, "Failed to cast event source to button");
			return;
		}
		
		
		elementName = btnEvent.getName();

		
		try {
			// A name such as "grip#3" gives type "grip" and index 3. A null name, a name without
			// '#', or "grip#" (split drops the trailing empty part) throws and lands in the catch
			// below.
			elementType = elementName.split("#")[0];
			elementIdx = Integer.valueOf(elementName.split("#")[1]);
		}
		
		catch (Exception exc) {
			GriplinkLog.logException(exc, "Failed to get object type and/or index");
			return;
		}

		
		if (elementIdx == -1) {
			GriplinkLog.error("[LISTENER][BUTTON] Handler validation failed: Invalid element index " + elementIdx);
			return;
		}

		
		if (elementType.equals("---")) {
			GriplinkLog.error("[LISTENER][BUTTON] Handler validation failed: Invalid element type '" + elementType + "'");
			return;
		}
		
		
		action.buttonAction(btnEvent, elementType, elementIdx);
	}
	
}
