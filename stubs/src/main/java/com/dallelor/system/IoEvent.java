/*
 * Stand-in for the device runtime (JANOS): an entry of the I/O log, the states of a set of channels and which of
 * them changed.
 */
package com.dallelor.system;

public class IoEvent {

	public long states;
	public long mask;
}
