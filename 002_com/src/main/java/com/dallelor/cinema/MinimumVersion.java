package com.dallelor.cinema;

import com.dallelor.system.JANOS;

import java.util.Hashtable;

public class MinimumVersion {
	/**
	 * Results are cached per target string for the life of the process, so the OS version is read
	 * once per distinct target.
	 */
	private static final Hashtable SAVED_VERSION_RESULTS = new Hashtable();
	
	/** 
	 * test if the running JANOS version is at least the given version
	 */    
	public static boolean atLeast(String targetVersion) {		   	
		System.out.println("is OS at least: "+ targetVersion);
		
		if (SAVED_VERSION_RESULTS.containsKey(targetVersion)) {
			return ((Boolean)SAVED_VERSION_RESULTS.get(targetVersion)).booleanValue();
		}
		
		int targetVers = getVersionIntFromString(targetVersion);

		int[] versionNum = JANOS.getVersionNum();
		// Uses the same packing as getVersionIntFromString, so the two ints compare field by
		// field.
		int vers = (versionNum[0] << 28) + (versionNum[1] << 24) + (versionNum[2] << 20) + (versionNum[3] << 16) + (versionNum[4] << 8) + versionNum[5];

		boolean result = vers >= targetVers;
		SAVED_VERSION_RESULTS.put(targetVersion, new Boolean(result));
		return result;
	}
	
	/**
	 * Packs "major.minor.micro-type build" into one int. The first four fields are 4 bits wide, so
	 * a value above 15 spills into its neighbour. "1.6.3" gives 0x16300000, and "2.0.1-rc5" gives
	 * the fields [2,0,1,2,5,0].
	 */
	private static int getVersionIntFromString(String version) {
		int [] versArray = new int[6];
		int offset = 0;
		int slot = 0;
		
		while (offset >= 0 && offset < version.length()) {				
			int dotPos = version.indexOf(".", offset);
			int dashPos = version.indexOf("-", offset);
			
			// set our index position to the next break
			int nextPos = dotPos;
			if (nextPos == -1 || (dashPos != -1 && dashPos < nextPos)) {
				nextPos = dashPos;
			}
			
			if (nextPos == -1) {
				nextPos = version.length();
			}
			
			if (nextPos >= 0) {
				String match = version.substring(offset, nextPos);
				
				// check to see if string starts with number, if not check for beta, rc, gold
				if (match.charAt(0) >= 'a') {
					/*
					 * Major			  	 (bits 28 - 31) (0xF0000000)
					 * Minor			  	 (bits 24 - 27) (0x0F000000)
					 * Micro Version		 (bits 20 - 23) (0x00F00000)
					 * Build type			. (bits 16 - 19) (0x000F0000)
					 * Build Number high    . (bits  8 - 15) (0x0000FF00)
					 * Build Number low     . (bits  0 - 7)  (0x000000FF)
					 * 
					 *	Build Type - Represented by 4 bits.
					 *	Build					Value
					 *  -------------			------
					 *	alpha					0
					 *	beta					1
					 *	release candidate		2 
					 *	release					3
					 */
					if (match.startsWith("rc")) {
						// The letters are skipped, but the number after them stays in the same
						// segment and lands in the next slot, the high build-number byte.
						slot = 3;
						versArray[slot] = 2;
						offset += 2;
					} else if (match.startsWith("r")) {
						slot = 3;
						versArray[slot] = 3;
						offset++;
					} else if (match.startsWith("b")) {
						slot = 3;
						versArray[slot] = 1;
						offset++;
					} else if (match.startsWith("a")) {
						slot = 3;
						versArray[slot] = 0;
						offset++;
					} else {
						offset = nextPos + 1;	// a build word not listed above, such as gold
					}
				} else {
					versArray[slot] = Integer.parseInt(match);
					offset = nextPos + 1;
				}
				
				slot++;				
			} else {
				offset = -1;
			}
		}
		
		return (versArray[0] << 28) + (versArray[1] << 24) + (versArray[2] << 20) + (versArray[3] << 16) + (versArray[4] << 8) + versArray[5];
	}
}
