package com.torrelin.griplink.impl.listener;

import javax.swing.JTextField;

/**
 * Callback for clicks on text fields named "type#index". It receives the parsed type and index.
 */
public interface GriplinkTextFieldMouseAction {
	
	/**
	 * 
	 * @param tef The text field that was clicked
	 * @param elementType The type attribute of this element
	 * @param elementIdx The index attribute of this element
	 */
	public void textfieldClickedAction(JTextField tef, String elementType, int elementIdx);
	
}
