/*
 * Stand-in for the device runtime (JANOS): a system message passed between applications through the message pump.
 */
package com.dallelor.system;

public class SystemMsg {

	public int type;
	public byte[] msg;
}
