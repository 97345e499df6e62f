package com.dorrerio.ecc;

import com.glide.script.GlideScriptableObject;

public class ECCAgentJREVersionUtil extends GlideScriptableObject {

	
	private static final long serialVersionUID = 1L;

	private final static String DELIMITER_REGEX = "[._-]";
	
	private final static String SN_JRE_SUFFIX = "sncmid";
	/**
	 * Length of the prefix, used to cut it off and parse the number after it.
	 */
	private final static int SN_JRE_SUFFIX_LEN = SN_JRE_SUFFIX.length();	

	/**
	 * Given a min JRE version, determine if the actual version satisfies that min
	 * 
	 * Example: 
	 *  min: JDK-8u74-c-1.2_sncmid0
	 *  actual: JDK-8u75-c-1.2_sncmid0
	 *  matches: true
	 */
	public static boolean jreMeetsVersion(String min, String actual) {
		// A missing actual version never meets any minimum.
		if (actual == null) return false;
		if (min == null || min.equals(actual)) return true;	
		
		/*
		  The version string is broken into parts by splitting all [._-] characters
		  min: [1,2,232]
		  actual: [1,3,1,sncmd2]
		     
		 */
		String[] minParts = min.split(DELIMITER_REGEX);
		String[] actualParts = actual.split(DELIMITER_REGEX);
		// Compare each of the version parts against the expected.  length
		// of the version can vary so this is a bit tricky
		int i;
		// Parts are compared left to right, and the first numeric part that differs decides.
		// Example: min "1.8.0_74" gives [1,8,0,74] and actual "1.8.0_75" gives [1,8,0,75]; the
		// first three are equal and 75 > 74, so the result is true.
		for (i = 0; i < actualParts.length; i++) {
			Integer actualPartNum = parseInt(actualParts[i]);
			
			// no more min parts to compare, so our actual is greater than min
			if ( i >= minParts.length) {
				if (isNaN(actualPartNum)) {
					return false;
				} else {
					return true;
				}
				
			}
			Integer minPartNum = parseInt(minParts[i]);
			
			// perfect match. Is one of the built in jdk vendors
			if (isNaN(actualPartNum) && isNaN(minPartNum) && actualParts[i].equals(minParts[i])) {
				return true;
			}
			
			// Our actual version is greater than min
			if (!isNaN(actualPartNum) && !isNaN(minPartNum) && 
				actualPartNum > minPartNum) {
				return true;
			}
			
			// our actual version part is less than min, so not good
			if (!isNaN(actualPartNum) && !isNaN(minPartNum) && 
					actualPartNum < minPartNum) {
					return false;
			}		

			
			// Make sure the actual part is greater than or equal to min. We have to 
			// consider values that optionally start with "sncmid"
			if (isNaN(actualPartNum) && actualParts[i].startsWith(SN_JRE_SUFFIX)) {
				Integer tempActual = null;
				Integer tempMin = null;
				
				// if the actual string is just "sncmid" then set to 0, otherwise parse after the suffix
				tempActual =  actualParts[i].equals(SN_JRE_SUFFIX) ? Integer.valueOf(0) : parseInt(actualParts[i].substring(SN_JRE_SUFFIX_LEN));
				
				if (isNaN(minPartNum) && minParts[i].startsWith(SN_JRE_SUFFIX)) {
					// if the min string is just "sncmid" then set to 0, otherwise parse after the suffix
					tempMin = minParts[i].equals(SN_JRE_SUFFIX) ? Integer.valueOf(0) : parseInt(minParts[i].substring(SN_JRE_SUFFIX_LEN));
					
				} 
				
				// tempMin stays null unless the min part at this position also has the prefix, so
				// that case returns false.
				if (isNaN(tempActual) || isNaN(tempMin)) {
					return false;
				} else if (tempActual > tempMin) {	
					return true;
				} else if (tempActual < tempMin) {	
					return false;
				}
				
				
			} else if (isNaN(actualPartNum)) {
				return false;
			} else if (!isNaN(actualPartNum) && isNaN(minPartNum)) {
				// One is a parsable number and the other isn't
				return false;
			}
			

		}
		
		// Example: actual 1.8 against min 1.8.0 is false.
		if (i < minParts.length) {
			// we ran out of actual parts and there are more min, so our actual is less than min
			return false;
		} 
				
		return true;
	}
	
	/**
	 * Returns null for anything that is not a base-10 int, including out-of-range values; isNaN
	 * treats null as "not a number".
	 */
	private static Integer parseInt(String num) {
		Integer result = null;
		try {
			result = new Integer(num);
		} catch (NumberFormatException nfe) {
			result = null;
		}
		
		return result;
	}
	
	private static boolean isNaN(Integer num) {
		return (num == null);
	}


	public static boolean jsStaticFunction_jreMeetsVersion(String min, String actual) {
		return(jreMeetsVersion(min, actual));
	}
}
