/*
 * Holds one port's state in public fields and groups the iolink, ds, led and driver details into
 * nested objects; the class has no behavior.
 */
package com.torrelin.griplink.impl.common;

public class PortState {
	public int id;
	public String mode;
	public int connected;
	public String mgmtstate;
	public Iolink iolink;
	public Ds ds;
	public Led led;
	public Driver driver;

	/**
	 * The nested classes are not static, so creating one needs an enclosing PortState instance.
	 */
	public class Iolink {
		public int vendor;
		public int product;
		public String mode;
	}

	public class Ds {
		public int valid;
		public int vendor;
		public int product;
	}

	public class Led {
		public long pattern;
		public String color;
		public int periodic;
	}

	public class Driver {
		public String errormsg;
		public int ts;
	}
}
