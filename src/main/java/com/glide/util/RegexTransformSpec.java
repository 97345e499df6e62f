package com.glide.util;

import java.util.regex.Pattern;

/**
 * Class which encapsulates the fReplaceThis and fReplaceWith fields
 * to be used with the IRegexTransformFunction#getRegexTransformSpecs
 * method. This class allows for fields which cannot be represented
 * simply via a string based substitution (e.g. backreferences etc)
 *
 */
public class RegexTransformSpec {

	/**
	 * A regular expression string/pattern
	 */
	Pattern fReplaceThis;

	/**
	 * The replacement pattern to be used to replace the string
	 * matched by fReplaceThis
	 */
	String fReplaceWith;
	
	/**
	 * Both parts are required. The fields are package-visible and not final, so this check holds
	 * only at construction.
	 */
	public RegexTransformSpec(Pattern pReplaceThis, String pReplaceWith) {
		if (pReplaceThis == null || pReplaceWith == null) {
			throw new IllegalArgumentException("pReplaceThis and pReplaceWith may not be null!");
		}
		
		fReplaceThis = pReplaceThis;
		fReplaceWith = pReplaceWith;
	}
	
	public Pattern getReplaceThis() {
		return fReplaceThis;
	}
	
	public String getReplaceWith() {
		return fReplaceWith;
	}
	
}
