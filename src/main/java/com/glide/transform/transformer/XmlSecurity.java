/*
 * Flags query strings that call system-property: the pattern matches any text holding that word,
 * optional whitespace, then an opening and a later closing parenthesis, across line breaks.
 */
package com.glide.transform.transformer;

import java.util.regex.Pattern;

public class XmlSecurity {
	private final static String SYSTEM_PROPERTY_REGEX = ".*system-property\\s*[(].*[)].*";
	private final static Pattern SYSTEM_PROPERTY_PATTERN = Pattern.compile(SYSTEM_PROPERTY_REGEX, Pattern.DOTALL);
	
	public static boolean isQueryDisallowed(String query){
		return SYSTEM_PROPERTY_PATTERN.matcher(query).matches();
	}
}
