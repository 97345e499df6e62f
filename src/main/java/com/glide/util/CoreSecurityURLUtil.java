package com.glide.util;

/**
 * URL text clean-up before URL checks.
 */
public class CoreSecurityURLUtil {

	/**
	 * urlStr without surrounding whitespace; null stays null.
	 */
	public static String fixURL(String urlStr) {
		return urlStr == null ? null : urlStr.trim();
	}
}
