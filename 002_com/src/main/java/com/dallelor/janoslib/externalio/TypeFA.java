/*
 * Module for 1-Wire family code FA, named TypeFA_<index> when ordered.
 */
package com.dallelor.janoslib.externalio;

public class TypeFA extends ExternalModule
{
	TypeFA(long address, int index)
	{
		super(address, index, "TypeFA");
	}
}
