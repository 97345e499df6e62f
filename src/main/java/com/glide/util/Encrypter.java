/*
 * Encrypter forwards every operation to one active IGlideEncrypter, picked at construction: the
 * one supplied, or a LegacyEncrypter, which is built from the key when one is given. A static key
 * store is shared with LegacyEncrypter through setKeyStore. Only encrypt adds logic: if a
 * non-legacy delegate fails, it switches to a new LegacyEncrypter and retries.
 */
package com.glide.util;

import javax.crypto.SecretKey;

public class Encrypter 
    extends AGlideEncrypter {
    
    // --- protected ---
    protected SecretKey fSecretKey;

    // --- private ---
    private static AKeyStore fKeyStore = new DefaultKeyStore();
    /**
     * Replaced during an encrypt fallback, so every later call on this instance also goes to the
     * legacy encrypter.
     */
    private IGlideEncrypter fActiveEncrypter;
    /**
     * Set only by setup, which runs only from the key-based constructors.
     */
    private LegacyEncrypter fLegacyEncrypter;


    public Encrypter()
        throws Exception {
        fActiveEncrypter = new LegacyEncrypter();
    }

    /*
     * Uses the supplied encrypter, or a legacy encrypter when none is given.
     */
    public Encrypter(IGlideEncrypter glideEncrypter)
    	throws Exception {
    	if (null == glideEncrypter) {
    		fActiveEncrypter = new LegacyEncrypter();
    	} else {
    		fActiveEncrypter = glideEncrypter;
    	}
    }

    public Encrypter(byte[] encryptionKey)
        throws Exception {
        setup(encryptionKey);
    }

    public Encrypter(String encryptionKey)
        throws Exception {
        // getBytes() uses the platform default charset, so the same string can give different key
        // bytes on different platforms.
        this(encryptionKey.getBytes());
    }
    
    protected static AKeyStore getKeyStore() {
        return fKeyStore;
    }

    public static void setKeyStore(AKeyStore keyStore) {
        // Both stores are static, so this changes the store for every instance of both classes.
        LegacyEncrypter.setKeyStore(keyStore);
        fKeyStore = keyStore;
    }
    
    /**
     * Returns the key held by the current key store.
     */
    public byte[] getKeyBytes()
        throws Exception {
        return getKeyStore().getKey();

    }
    /*
     * ----------------- protected ----------
     */
    protected void setup(byte[] encryptionKey)
        throws Exception {
        fLegacyEncrypter = new LegacyEncrypter(encryptionKey);
        // Copies the legacy key into the protected field so subclasses can reach it.
        fSecretKey = fLegacyEncrypter.fSecretKey;
        fActiveEncrypter = fLegacyEncrypter;
    }

    @Override
    public String encrypt(String unencryptedString)
        throws Exception {
        
        if (StringUtil.nil(unencryptedString)) {return "";}
        
        String res = "";
        try {
            res = fActiveEncrypter.encrypt(unencryptedString);
        } catch (Exception e) {
            // If the first encryption attempt fails and the active encrypter is not
            // a legacy encrypter, fall back to a legacy encrypter
            Log.warn("KMFGlideEncrypter encryption failed. Fall back to legacy encrypter." + e);
            // When the legacy encrypter itself fails, the exception is swallowed and res stays
            // empty, so the check below throws.
            if (!(fActiveEncrypter instanceof LegacyEncrypter)) {
                fActiveEncrypter = new LegacyEncrypter();
                // The retry result is returned directly, bypassing the empty-result check.
                return fActiveEncrypter.encrypt(unencryptedString);
            }
        }
        
        if(StringUtil.nil(res) == true){
        	throw new Exception("Encryption falied. Legacy encrypter won't be able to encrypt data.");
        }
        return res;
    }

    @Override
    public byte[] encryptBytes(byte[] plain) {
        
        return fActiveEncrypter.encryptBytes(plain);

    }

    @Override
    public String decrypt(String encryptedString)
        throws Exception {
        
        return fActiveEncrypter.decrypt(encryptedString);
    }

    @Override
    public byte[] decryptBytes(byte[] cipherText)
        throws Exception {

        return fActiveEncrypter.decryptBytes(cipherText);
    }

}
