/*
 * Module for 1-Wire family code FE, named TypeFE_<index> when ordered.
 */
package com.dallelor.janoslib.externalio;

public class TypeFE extends ExternalModule
{
	TypeFE(long address, int index)
	{
		super(address, index, "TypeFE");
	}
}
