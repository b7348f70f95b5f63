package com.torrelin.griplink.impl.listener;

import javax.swing.JComboBox;

/**
 * Callback for combo boxes named "type#index". It receives the parsed type, the index, the
 * selected index and the text of the selected item.
 */
public interface GriplinkComboBoxAction {
	
	/**
	 * 
	 * @param cob The combo box that received the action event
	 * @param elementType The type attribute of this element
	 * @param elementIdx The index attribute of this element
	 * @param selectedIndex The selected index, -1 if nothing is selected
	 * @param selectedItem The text of the selected item, null if nothing is selected
	 */
	public void comboBoxAction(JComboBox<String> cob, String elementType, int elementIdx, int selectedIndex, String selectedItem);
	
}
