/*
 * Module for 1-Wire family code FD, named TypeFD_<index> when ordered.
 */
package com.dallelor.janoslib.externalio;

public class TypeFD extends ExternalModule
{
	TypeFD(long address, int index)
	{
		super(address, index, "TypeFD");
	}
}
