package com.draritra.commons;

/**
 * A simple interface for doing some processing on text found in between encryption
 * markers.
 */
@FunctionalInterface
public interface EncryptionTransformationFunction {
	/**
	 * Applied to each decrypted token before it is substituted back into the surrounding text.
	 */
	String transform(String value);
}
