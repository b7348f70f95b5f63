package com.torrelin.griplink.impl.listener;

import com.torrelin.griplink.impl.common.GriplinkLog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Action listener that parses "type#index" from the combo box's name before forwarding the
 * event to the action. Programmatic selection changes are forwarded as well; views that fill a
 * combo box detach this listener themselves while doing so.
 */
public class GriplinkComboBoxListener implements ActionListener {

	private GriplinkComboBoxAction action;
	
	
	public GriplinkComboBoxListener(GriplinkComboBoxAction comboBoxAction) {
		this.action = comboBoxAction;
	}

	
	@SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent actionEvent) {
		String elementName = "---";
		String elementType = "---";
		int elementIdx = -1;
		JComboBox<String> cobEvent;
		
		try {
			// The items may be Strings or option objects (ports, presets, values); only the
			// combo box itself is cast here, never its items.
			cobEvent = (JComboBox<String>)actionEvent.getSource();
		}
		
		catch (Exception exc) {
			GriplinkLog.logException(exc, "Failed to cast event source to combo box");
			return;
		}
		
		
		elementName = cobEvent.getName();

		
		try {
			elementType = elementName.split("#")[0];
			// A null name, a missing "#" or a non-numeric index throws here, so the event is only
			// logged.
			elementIdx = Integer.valueOf(elementName.split("#")[1]);
		}
		
		catch (Exception exc) {
			GriplinkLog.logException(exc, "Failed to get object type and/or index");
			return;
		}

		
		// -1 doubles as the unset default, so a name ending in "#-1" is refused here too.
		if (elementIdx == -1) {
			GriplinkLog.error("[LISTENER][COMBOBOX] Handler validation failed: Invalid element index " + elementIdx);
			return;
		}

		
		if (elementType.equals("---")) {
			GriplinkLog.error("[LISTENER][COMBOBOX] Handler validation failed: Invalid element type '" + elementType + "'");
			return;
		}
		
		
		// The selected index is -1 when nothing is selected; the item text is then null.
		Object item = cobEvent.getSelectedItem();
		String selectedItem = (item == null) ? null : item.toString();
		
		action.comboBoxAction(cobEvent, elementType, elementIdx, cobEvent.getSelectedIndex(), selectedItem);
	}
	
}
