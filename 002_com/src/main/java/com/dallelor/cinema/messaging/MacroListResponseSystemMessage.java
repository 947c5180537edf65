/*
 * Builds macro.list.response with a MacroNames array taken from the keys of the macro file's name
 * table.
 */
package com.dallelor.cinema.messaging;

import com.dallelor.cinema.CinemaMain;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class MacroListResponseSystemMessage extends CinemaSystemMessage
{
	public MacroListResponseSystemMessage()
	{
		super("macro.list.response") ;
		
		final Hashtable macroNamesHashtable = CinemaMain.MacroFile.getMacroNames() ;
		// If the table is null, MacroNames is left out, and an empty table gives an empty array.
		if (null != macroNamesHashtable)
		{
			final ArrayList<String> macroNamesList = new ArrayList<String>() ;
			
			// Names appear in Hashtable key enumeration order, which is unspecified.
			final Enumeration<String> e = macroNamesHashtable.keys() ;
			while (e.hasMoreElements())
			{
				macroNamesList.add(e.nextElement()) ;
			}
			
			put("MacroNames", macroNamesList.toArray()) ;
		}
	}
	
	public MacroListResponseSystemMessage build()
	{
		super.build() ;
		return this ;
	}
}
