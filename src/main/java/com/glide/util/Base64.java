package com.glide.util;

/**
 * Base64 text of bytes and back (RFC 2045 alphabet).
 */
public class Base64 {

	/**
	 * Decodes Base64 text; line breaks and other whitespace in it are skipped.
	 */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static String encode(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	/**
	 * @param lineSeparator true to break the text into lines of 76 characters ending in CRLF
	 */
	public static char[] encodeToChar(byte[] b, boolean lineSeparator) {
		String s = lineSeparator ? java.util.Base64.getMimeEncoder().encodeToString(b) : encode(b);
		return s.toCharArray();
	}
}
