/*
 * Declares one operation that fills a supplied KeyStore using a password.
 */
package com.glide.security.certificate;

import java.security.KeyStore;

public interface IKeyStoreFactory {
	public void loadStore( KeyStore keyStore, String password, Boolean insertNull) throws Exception;
}
