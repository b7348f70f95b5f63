package com.torrelin.griplink.impl.listener;

import javax.swing.JToggleButton;

/**
 * Callback for toggle buttons named "type#index". It receives the parsed type, the index and the
 * selection state.
 */
public interface GriplinkToggleButtonAction {
	
	/**
	 * 
	 * @param btnEvent The toggle button that received the action event
	 * @param elementType The type attribute of this element
	 * @param elementIdx The index attribute of this element
	 * @param selected The selection state of the toggle button
	 */
	public void toggleButtonAction(JToggleButton btnEvent, String elementType, int elementIdx, boolean selected);
	
}
