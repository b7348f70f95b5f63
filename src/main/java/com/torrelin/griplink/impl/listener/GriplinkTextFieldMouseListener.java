/*
 * Turns a click on a text field named "type#index" into a call on a GriplinkTextFieldMouseAction,
 * passing the field, the parsed type and the parsed index. mouseClicked casts the event source,
 * splits the component name at '#', checks both parts and then forwards them. Any failure is
 * logged and the click is dropped without a call. The other mouse events are ignored.
 */
package com.torrelin.griplink.impl.listener;

import com.torrelin.griplink.impl.common.GriplinkLog;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTextField;

public class GriplinkTextFieldMouseListener implements MouseListener {
	
	private GriplinkTextFieldMouseAction action;
	
	
	public GriplinkTextFieldMouseListener(GriplinkTextFieldMouseAction action) {
		this.action = action;
	}

	
	
	public void mouseClicked(MouseEvent mouseEvent) {
		String elementName = "---";
		String elementType = "---";
		int elementIdx = -1;
		JTextField tefEvent;
		
		try {
			tefEvent = (JTextField)mouseEvent.getSource();
		}
		
		catch (Exception exc) {
			GriplinkLog.logException(exc, "Textfield Clicked Event Handler: Element is no label");
			return;
		}
		
		
		elementName = tefEvent.getName();

		try {
			// A name like "tefVendorId#0" gives type "tefVendorId" and index 0. A null name, a
			// name without '#', or a non-numeric index throws here and ends the handler.
			elementType = elementName.split("#")[0];
			elementIdx = Integer.valueOf(elementName.split("#")[1]);
		}
		
		catch (Exception exc) {
			GriplinkLog.logException(exc, "Textfield Clicked Event Handler: Couldn't get type and/or index");
			return;
		}

		
		// Parsing either succeeds or returns, so this check only trips when the name itself
		// carries "-1" as its index.
		if (elementIdx == -1) {
			GriplinkLog.error("[LISTENER][TEXTFIELD] Handler validation failed: Invalid element index " + elementIdx);
			return;
		}
		
		// The type can only still be "---" if the name itself starts with "---#".
		if (elementType.equals("---")) {
			GriplinkLog.error("[LISTENER][TEXTFIELD] Handler validation failed: Invalid element type '" + elementType + "'");
			return;
		}

		action.textfieldClickedAction(tefEvent, elementType, elementIdx);
	}
	
	public void mouseEntered(MouseEvent mouseEvent) {}
	
	public void mouseExited(MouseEvent mouseEvent) {}
	
	public void mousePressed(MouseEvent mouseEvent) {}
	
	public void mouseReleased(MouseEvent mouseEvent) {}
	
}
