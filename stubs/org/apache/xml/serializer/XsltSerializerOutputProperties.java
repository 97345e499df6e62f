package org.apache.xml.serializer;

/**
 * Stand-in: the serializer setting the code was written for (whether UTF-16 surrogate pairs are written as
 * one character) is not in xalan's serializer 2.7.3. This class keeps the setting; the stock serializer
 * writes surrogate pairs as one character either way.
 */
public class XsltSerializerOutputProperties {

	private static volatile boolean fCanHandleUTF16SurrogatePairs = true;

	public static void setCanHandleUTF16SurrogatePairs(boolean b) {
		fCanHandleUTF16SurrogatePairs = b;
	}

	public static boolean canHandleUTF16SurrogatePairs() {
		return fCanHandleUTF16SurrogatePairs;
	}
}
