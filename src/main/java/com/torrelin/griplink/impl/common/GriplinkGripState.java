package com.torrelin.griplink.impl.common;

/**
 * Enumerator storing GRIPLINK states.
 * 
 * "toString" function translates enums into English state names.
 *
 */
public enum GriplinkGripState {
    /**
     * The values are 0 and then powers of two (1, 2, 4, 8, 16), not consecutive ordinals. toString
     * and toScript switch on these numbers, so changing one returns "".
     */
    NOT_INITIALIZED (0),
    IDLE (1),
    RELEASED (2),
    HOLDING (4),
    NO_PART (8),
    ERROR (16);
    
    private final int state;
    
    GriplinkGripState(int state) {
        this.state = state;
    }
    
    @Override
    public String toString()
    {
    	switch (state)
    	{
    		case 0: return "NOT_INITIALIZED";
    		case 1: return "IDLE";
    		case 2: return "RELEASED";
    		case 4: return "HOLDING";
    		case 8: return "NO_PART";
    		case 16: return "ERROR";
    	}
    	
    	return "";
    }
    
    
    /**
     * Return gripstate name compatible with URScript.
     * 
     * @return String compatible with URScript
     */
    public String toScript()
    {
    	// Only IDLE, RELEASED, HOLDING and NO_PART get the GRIPKIT_ prefix. NOT_INITIALIZED and
    	// ERROR keep their plain names.
    	switch (state)
    	{
    		case 0: return "NOT_INITIALIZED";
    		case 1: return "GRIPKIT_IDLE";
    		case 2: return "GRIPKIT_RELEASED";
    		case 4: return "GRIPKIT_HOLDING";
    		case 8: return "GRIPKIT_NO_PART";
    		case 16: return "ERROR";
    	}
    	
    	return "";
    }
}
