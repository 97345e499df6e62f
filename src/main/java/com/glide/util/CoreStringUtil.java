package com.glide.util;

/**
 * Zero-padded hex and decimal text.
 */
public class CoreStringUtil {

	/**
	 * The hex text of value, zero padded on the left to width characters.
	 */
	public static String hexFormat(int value, int width) {
		StringBuffer sb = new StringBuffer();
		hexFormat(value, width, sb);
		return sb.toString();
	}

	public static void hexFormat(int value, int width, StringBuffer sb) {
		padHex(Integer.toHexString(value), width, sb);
	}

	public static String padHex(String hex, int width) {
		StringBuffer sb = new StringBuffer();
		padHex(hex, width, sb);
		return sb.toString();
	}

	public static void padHex(String hex, int width, StringBuffer sb) {
		for (int i = hex.length(); i < width; i++)
			sb.append('0');
		sb.append(hex);
	}

	public static String padInt(int value, int width) {
		StringBuffer sb = new StringBuffer();
		padHex(Integer.toString(value), width, sb);
		return sb.toString();
	}
}
