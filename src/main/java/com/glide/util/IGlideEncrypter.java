package com.glide.util;

/**
 * Encrypts and decrypts values, and re-encrypts them for the automation encrypter.
 */
public interface IGlideEncrypter {

	/**
	 * When true, a failed decryption logs the start of the value that could not be decrypted.
	 */
	GlideProperty fDebugEnabled = new GlideProperty("glide.encrypter.debug", false);

	String encrypt(String unencryptedString) throws Exception;

	String decrypt(String encryptedString) throws Exception;

	byte[] encryptBytes(byte[] plain);

	byte[] decryptBytes(byte[] cipherText) throws Exception;

	String encryptParamForAutomation(String unencryptedParameter) throws Exception;

	String reencryptParamForAutomation(String encryptedParameter);

	String encryptForAutomation(String unencryptedParameter) throws Exception;

	String reencryptForAutomation(String encryptedParameter);
}
