package com.torrelin.griplink.impl.listener;

import javax.swing.JButton;

/**
 * Callback for buttons named "type#index". It receives the parsed type and index.
 */
public interface GriplinkButtonAction {
	
	/**
	 * 
	 * @param btn The button that received the action event
	 * @param elementType The type attribute of this element
	 * @param elementIdx The index attribute of this element
	 */
	public void buttonAction(JButton btn, String elementType, int elementIdx);
	
}
