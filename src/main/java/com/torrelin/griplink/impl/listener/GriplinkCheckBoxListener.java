/*
 * Turns a check box's action event into a call to the GriplinkCheckBoxAction given at
 * construction. It passes the type and index read from the name "type#index" and the current
 * selection. Cast and parse failures are logged and the event is dropped.
 */
package com.torrelin.griplink.impl.listener;

import com.torrelin.griplink.impl.common.GriplinkLog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Action listener that parses "type#index" from the check box's name before forwarding the
 * event to the action.
 */
public class GriplinkCheckBoxListener implements ActionListener {

	private GriplinkCheckBoxAction action;
	
	
	public GriplinkCheckBoxListener(GriplinkCheckBoxAction checkBoxAction) {
		this.action = checkBoxAction;
	}

	
	public void actionPerformed(ActionEvent actionEvent) {
		String elementName = "---";
		String elementType = "---";
		int elementIdx = -1;
		JCheckBox chbEvent;
		
		try {
			chbEvent = (JCheckBox)actionEvent.getSource();
		}
		
		catch (Exception exc) {
			GriplinkLog.logException(exc, "Failed to cast event source to check box");
			return;
		}
		
		
		elementName = chbEvent.getName();

		
		try {
			// Only the first two '#' parts are read, so "chb#2#x" gives type "chb" and index 2. A
			// non-numeric index such as "chb#a" throws NumberFormatException and is caught below.
			elementType = elementName.split("#")[0];
			elementIdx = Integer.valueOf(elementName.split("#")[1]);
		}
		
		catch (Exception exc) {
			GriplinkLog.logException(exc, "Failed to get object type and/or index");
			return;
		}

		
		// A name such as "chb#-1" parses, but -1 equals the initial marker value, so it is
		// rejected here.
		if (elementIdx == -1) {
			GriplinkLog.error("[LISTENER][CHECKBOX] Handler validation failed: Invalid element index " + elementIdx);
			return;
		}

		
		if (elementType.equals("---")) {
			GriplinkLog.error("[LISTENER][CHECKBOX] Handler validation failed: Invalid element type '" + elementType + "'");
			return;
		}
		
		
		// Selection is read at dispatch time, so it already reflects this click.
		action.checkBoxAction(chbEvent, elementType, elementIdx, chbEvent.isSelected());
	}
	
}
