package com.torrelin.griplink.impl.listener;

import javax.swing.JCheckBox;

/**
 * Callback for check boxes named "type#index". It receives the parsed type, the index and the
 * selection state.
 */
public interface GriplinkCheckBoxAction {
	
	/**
	 * 
	 * @param chb The check box that received the action event
	 * @param elementType The type attribute of this element
	 * @param elementIdx The index attribute of this element
	 * @param selected The selection state of the check box
	 */
	public void checkBoxAction(JCheckBox chb, String elementType, int elementIdx, boolean selected);
	
}
