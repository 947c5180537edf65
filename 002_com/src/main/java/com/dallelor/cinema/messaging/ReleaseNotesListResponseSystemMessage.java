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

		for(final ReleaseInfo releaseInfo : AssemblyInfo.getReleaseNotes())
		{
			final Json releaseInfoJson = new Json() ;
			releaseInfoJson.put("Version", releaseInfo.getVersion()) ;
			releaseInfoJson.put("Date", releaseInfo.getDate()) ;
			releaseInfoJson.put("Notes", (String[]) releaseInfo.getReleaseNotes().toArray()) ;
			
			releaseInfoJsonArray.add(releaseInfoJson) ;
		}
		
		put("ReleaseNotes", (Json[]) releaseInfoJsonArray.toArray()) ;
		put("CurrentVersion", AssemblyInfo.getVersion()) ;
	}
	
	public ReleaseNotesListResponseSystemMessage build()
	{
		super.build() ;
		return this ;
	}
}
