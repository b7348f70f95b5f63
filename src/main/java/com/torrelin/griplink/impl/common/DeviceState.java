/*
 * Holds one device's reported identity and status. stateAsStr and stateAsInt map the raw state
 * code, such as DS_HOLDING, to a display label or to a number.
 */
package com.torrelin.griplink.impl.common;

public class DeviceState {
	public int id;
	public String vendor;
	public String model;
	public String sn;
	public String version;
	public String tag;

	public int vid;
	public int pid;
	
	public String state;
	
	/**
	 * Boxed Integer, so unlike the primitive fields it may be null.
	 */
	public Integer health;
	public String thermalstate;
	
	public boolean maint;
	public boolean clamping;
	
	/**
	 * Return device state as a string.
	 * 
	 * @return	state as string
	 */
	public String stateAsStr()
	{
		// Throws NullPointerException if state is null; any code not matched below yields UNKNOWN
		// DEVICE STATE.
		if (state.equals("DS_NOT_INITIALIZED")) return "NOT INITIALIZED";
		else if (state.equals("DS_NOT_CONNECTED")) return "NOT CONNECTED";
		else if (state.equals("DS_DISABLED")) return "DISABLED";
		else if (state.equals("DS_RELEASED")) return "RELEASED";
		else if (state.equals("DS_NO_PART")) return "NO PART";
		else if (state.equals("DS_HOLDING")) return "HOLDING";
		else if (state.equals("DS_OPERATING")) return "OPERATING";
		else if (state.equals("DS_FAULT")) return "FAULT";
		else return "UNKNOWN DEVICE STATE";
	}
	
	
	/**
	 * Return device state as an integer.
	 * 
	 * @return	state as int
	 */
	public int stateAsInt()
	{
		// The numbers 0 to 7 follow the order of these checks, so DS_HOLDING gives 5; any other
		// code returns -1.
		if (state.equals("DS_NOT_INITIALIZED")) return 0;
		else if (state.equals("DS_NOT_CONNECTED")) return 1;
		else if (state.equals("DS_DISABLED")) return 2;
		else if (state.equals("DS_RELEASED")) return 3;
		else if (state.equals("DS_NO_PART")) return 4;
		else if (state.equals("DS_HOLDING")) return 5;
		else if (state.equals("DS_OPERATING")) return 6;
		else if (state.equals("DS_FAULT")) return 7;
		else return -1;		
	}


}
