/*
 * Holds the version parts as string constants and joins them into a dotted version string, with
 * the build number optionally added after a hyphen.
 */
package com.brilabex.common.utils;

public final class VersionInfo {

    public static final String MAJOR_VERSION = "7";
	public static final String MINOR_VERSION = "0";
	public static final String REVISION = "1";
	public static final String BUILD = "1";
	
    public final static char delimiter = '.';
    public final static char buildDelimiter = '-';
    
    /**
     * With the constants shown, true gives "7.0.1-1" and false gives "7.0.1".
     */
    public static String toString(boolean includeBuild) {
    	
    	if(includeBuild) {
    		return MAJOR_VERSION + delimiter 
    				+ MINOR_VERSION + delimiter 
    				+ REVISION + buildDelimiter 
    				+ BUILD;
    	}
    	else {
    		return MAJOR_VERSION + delimiter 
    				+ MINOR_VERSION + delimiter 
    				+ REVISION;
    	}
    }

}
