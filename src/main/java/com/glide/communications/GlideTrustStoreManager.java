/*
 * Loads the JVM trust store as a JKS KeyStore, from the javax.net.ssl.trustStore system property
 * or else from java.home/lib/security/cacerts. An optional factory registered through
 * setKeyStoreFactory can then add entries to it. The factory sits in a static field, so
 * setKeyStoreFactory must run before loadCacertsKeyStore for those entries to be included.
 */
package com.glide.communications;

import com.glide.security.certificate.IKeyStoreFactory;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

public class GlideTrustStoreManager {
	
	private static IKeyStoreFactory fKeyStoreFactory = null;
	
	/**
	 * Responsible for providing internal keystore for ssl connection-cacerts
	 * @param keyStoreFactory
	 */
	public static void setKeyStoreFactory(IKeyStoreFactory keyStoreFactory) {
		fKeyStoreFactory = keyStoreFactory;
	}

	public static KeyStore loadCacertsKeyStore() {
		String trustStoreFile = System.getProperty("javax.net.ssl.trustStore");
		File file = null;
		if (StringUtil.nil(trustStoreFile)) {
			file = new File(System.getProperty("java.home"), "lib");
			file = new File(file, "security");
			file = new File(file, "cacerts");
		} else {
			file = new File(trustStoreFile);
		}
		FileInputStream fin = null;
		KeyStore keyStore = null;
		try {
			fin = new FileInputStream(file);
			keyStore = KeyStore.getInstance("JKS");
			String password = System.getProperty("javax.net.ssl.trustStorePassword");
			if (StringUtil.nil(password)) {
				password = getDefaultKeystorePass(); // default password for cacerts
			}
	
			try {
			keyStore.load(fin, password.toCharArray());
			} catch (IOException ex) {
				Log.error("Failed to load the jvm key store using the default password or specified password!", ex);
	
				fin.close();
				fin = new FileInputStream(file); // reset the file stream before reload
	
				keyStore.load(fin, null);
			}
			
			// The factory's entries are added on top of what the file provided, under the name
			// trust_store.
			if (fKeyStoreFactory != null)
				fKeyStoreFactory.loadStore(keyStore, "trust_store", Boolean.FALSE);
	
			return keyStore;
		} catch (Exception ex) {
			// Any failure, such as a missing file, an unknown store type or a failed second load,
			// is logged and gives null instead of an exception.
			Log.error("Failed to load key store!", ex);
			return null;
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (Exception e) {
				// Do nothing.
			}
		}
	}
	
	public static String getDefaultKeystorePass() {
		return "changeit";
	}

}
