package com.glide.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Applies replacement patterns to URLs.
 */
public class CoreSecurityUtils {

	/**
	 * Runs each pattern of the map in order over url, replacing its matches by the pattern's replacement.
	 */
	public static String sanitizeUrl(String url, LinkedHashMap<Pattern, String> patterns) {
		if (url == null)
			return null;
		for (Map.Entry<Pattern, String> e : patterns.entrySet())
			url = e.getKey().matcher(url).replaceAll(e.getValue());
		return url;
	}

	public static String cleanURL(String url, LinkedHashMap<Pattern, String> patterns) {
		return sanitizeUrl(url, patterns);
	}
}
