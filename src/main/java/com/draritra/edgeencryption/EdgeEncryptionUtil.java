package com.draritra.edgeencryption;

/**
 * Recognizes values encrypted at the edge: text of the form
 * <code>EDGEENC:[type,type]payload</code>, the bracketed metadata being optional.
 */
public class EdgeEncryptionUtil {

	public static final String PREFIX = "EDGEENC:";

	public static boolean isEncryptedString(String s) {
		return s != null && s.startsWith(PREFIX);
	}
}
