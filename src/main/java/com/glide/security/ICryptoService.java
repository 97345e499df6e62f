package com.glide.security;

/**
 * Encrypts and decrypts configuration values; an encrypted value carries a prefix.
 */
public interface ICryptoService {

	boolean isPrefixed(String value);

	String encrypt(String value) throws Exception;

	String decrypt(String value) throws Exception;
}
