/*
 * Builds releasenotes.list.response, with one JSON object per release and the current version
 * alongside.
 */
package com.dallelor.cinema.messaging;

import com.dallelor.cinema.AssemblyInfo;
import com.dallelor.janoslib.system.ReleaseInfo;

import java.util.ArrayList;
import java.util.Json;

public class ReleaseNotesListResponseSystemMessage extends CinemaSystemMessage
{
	public ReleaseNotesListResponseSystemMessage()
	{
		super("releasenotes.list.response") ;
		
		final ArrayList<Json> releaseInfoJsonArray = new ArrayList<Json>() ;

		// Each ReleaseInfo becomes an object with Version, Date and Notes, the notes turned into a
		// String array. The array order follows getReleaseNotes.
		for(final ReleaseInfo releaseInfo : AssemblyInfo.getReleaseNotes())
		{
			final Json releaseInfoJson = new Json() ;
			releaseInfoJson.put("Version", releaseInfo.getVersion()) ;
			releaseInfoJson.put("Date", releaseInfo.getDate()) ;
			releaseInfoJson.put("Notes", releaseInfo.getReleaseNotes().toArray(new String[0])) ;
			
			releaseInfoJsonArray.add(releaseInfoJson) ;
		}
		
		// Both fields are always present, and ReleaseNotes is an empty array when there are no
		// releases.
		put("ReleaseNotes", releaseInfoJsonArray.toArray(new Json[0])) ;
		put("CurrentVersion", AssemblyInfo.getVersion()) ;
	}
	
	public ReleaseNotesListResponseSystemMessage build()
	{
		super.build() ;
		return this ;
	}
}
