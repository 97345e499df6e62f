package com.glide.util;

import java.util.regex.Pattern;

/**
 * Tests on IP address text.
 */
public class IPAddressUtil {

	private static final Pattern IPV4 = Pattern
			.compile("((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");

	/**
	 * True for dotted quad text such as 10.1.2.3.
	 */
	public static boolean isIPv4Address(String s) {
		return s != null && IPV4.matcher(s).matches();
	}
}
