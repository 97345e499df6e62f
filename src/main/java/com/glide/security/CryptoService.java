package com.glide.security;

import com.glide.util.Encrypter;

/**
 * The crypto service of configuration values: "encrypted:" followed by the Encrypter's text of the value
 * (so the key is the one of Encrypter's key store).
 */
public class CryptoService implements ICryptoService {

	public static final String PREFIX = "encrypted:";

	private static final CryptoService fInstance = new CryptoService();

	public static ICryptoService getInstance() {
		return fInstance;
	}

	@Override
	public boolean isPrefixed(String value) {
		return value != null && value.startsWith(PREFIX);
	}

	@Override
	public String encrypt(String value) throws Exception {
		return PREFIX + new Encrypter().encrypt(value);
	}

	@Override
	public String decrypt(String value) throws Exception {
		return new Encrypter().decrypt(value.substring(PREFIX.length()));
	}
}
