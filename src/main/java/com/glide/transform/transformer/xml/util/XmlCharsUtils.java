package com.glide.transform.transformer.xml.util;

import java.util.Arrays;

import org.apache.xerces.util.XMLChar;

/**
 * Character tests and small scanning helpers for the XML scanners. Names follow the NCName rules
 * (no ':'), so the scanners see a namespace prefix's colon on its own.
 */
public class XmlCharsUtils {

	public static boolean isXmlWhiteSpace(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	public static boolean isNameStartChar(char c) {
		return XMLChar.isNCNameStart(c);
	}

	public static boolean isNameChar(char c) {
		return XMLChar.isNCName(c);
	}

	/**
	 * @return the first index at or after from that holds no whitespace, or -1
	 */
	public static int skipWhitespace(CharSequence chars, int from) {
		for (int i = from; i < chars.length(); i++)
			if (!isXmlWhiteSpace(chars.charAt(i)))
				return i;
		return -1;
	}

	/**
	 * @return the first index at or below from, down to downTo, that holds no whitespace, or -1
	 */
	public static int skipWhitespaceBackwards(CharSequence chars, int from, int downTo) {
		for (int i = from; i >= downTo; i--)
			if (!isXmlWhiteSpace(chars.charAt(i)))
				return i;
		return -1;
	}

	/**
	 * Null, empty or "/" give [""]; "/a/b" gives ["a","b"].
	 */
	public static String[] xPathAsArray(String path) {
		if (path == null || path.equals("") || path.equals("/"))
			return new String[] {""};
		String[] pathSegs = path.split("/");
		return Arrays.copyOfRange(pathSegs, 1, pathSegs.length);
	}
}
