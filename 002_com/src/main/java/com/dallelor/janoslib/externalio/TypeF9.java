/*
 * Module for 1-Wire family code F9, named TypeF9_<index> when ordered.
 */
package com.dallelor.janoslib.externalio;

public class TypeF9 extends ExternalModule
{
	TypeF9(long address, int index)
	{
		super(address, index, "TypeF9");
	}
}
