package com.draritra.automation_common.integration.exceptions;

/**
 * Thrown when a value cannot be encrypted or decrypted.
 */
public class EncryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncryptionException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}
