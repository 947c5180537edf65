/*
 * Reports the library version and build time by trimming two fixed strings: marker characters are
 * stripped from the version, and the label is cut from the build time.
 */
package com.dallelor.janoslib;

public class JanosLib {
    private static final String VERSION = "24.3./*//*/3530"; // '+', '/' and '*' characters are dropped from the reported version
    private static final String BUILD_TIME = "build-time:11/04/24 12:36 EST"; //Set BUILD_TIME manually with format "build-time:" + date 
    
    public static String getVersion() {
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < VERSION.length(); ++i) {
            char c = VERSION.charAt(i);
            if( c != '+' && c != '/' && c != '*') {
                sb.append(c);
            }
        }

        return sb.toString();
    }
    
    public static String getBuildTime() {
        // Only the first colon counts, so later colons stay in the result; with no colon, indexOf
        // gives -1 and the whole string is returned.
        int colonIndex = BUILD_TIME.indexOf(":");
        
        return BUILD_TIME.substring(colonIndex + 1);
    }
    
}
