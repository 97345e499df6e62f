package com.glide.util;

import com.glide.script.api.GlideScriptable;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang.ArrayUtils;

/**
 * Used for encrypting data used in automations.  Values are encrypted with the current key
 * of the key provider and can be decrypted with any of its keys.
 *
 */
@GlideScriptable(name="GlideAutomationEncrypter")
public class AutomationEncrypter 
    extends Encrypter {

    /**
     * The constant AUTOMATION_KEY_PROVIDER_CLASSNAME
     */
    private static final String AUTOMATION_KEY_PROVIDER_CLASSNAME = "com.glide.util.AutomationEncryptionKeyProvider";

    /**
     * The constant CIPHER_SPEC
     */
    private static final String CIPHER_SPEC = "DESede/CTR/NoPadding";
    /**
     * The constant IV_LENGTH
     */
    private static final int IV_LENGTH = 8;
    /**
     * The constant HASH_LENGTH
     */
    private static final int HASH_LENGTH = 16;

    /**
     * The constant HASH_ALGORITHM
     */
    private static final String HASH_ALGORITHM = "MD5";

    /**
     * The constant CHARSET
     */
    private static final String CHARSET = "UTF-8";

   /**
    * The F default key provider
    */
   private static IAutomationEncryptionKeyProvider fDefaultKeyProvider = getKeyProvider();

   /**
    * Gets default key provider.
    *
    * @return the default key provider
    */
   public static IAutomationEncryptionKeyProvider getDefaultKeyProvider() {
      return fDefaultKeyProvider;
   }
   
   /**
    * Sets default key provider.
    *
    * @param defaultProvider the default provider
    */
   public static void setDefaultKeyProvider(IAutomationEncryptionKeyProvider defaultProvider) {
      fDefaultKeyProvider = defaultProvider;
   }

    /**
     * The F key provider
     */
    private final IAutomationEncryptionKeyProvider fKeyProvider;

    /**
   * Instantiates a new Automation encrypter with the default key provider.
   *
   * @throws Exception the exception
   */
  @GlideScriptable
    public AutomationEncrypter()
	throws Exception
    {
	this( fDefaultKeyProvider );
    }

    /**
     * Instantiates a new Automation encrypter.
     *
     * @param keyprovider the keyprovider
     * @throws Exception the exception
     */
    public AutomationEncrypter(IAutomationEncryptionKeyProvider keyprovider) 
        throws Exception 
    {
        super(keyprovider.getCurrentKey().getKeyBytes());
        fKeyProvider = keyprovider;
    }

    /**
     * Encrypt string.
     *
     * @param unencryptedParameter the unencrypted parameter
     * @return the string
     */
    @Override
    @GlideScriptable
    public String encrypt(String unencryptedParameter)  {
	try {
	    byte[] encVal = encryptBytes(unencryptedParameter.getBytes(CHARSET)); 
	    String encValEnc = new String(Base64.encodeToChar(encVal, false));
	    return encValEnc;
	} catch (UnsupportedEncodingException e) {
	    Log.error("UTF-8 encoding is not supported on this system", e);
	}
	return null;
    }

    /**
     * Decrypt string.
     *
     * @param encryptedValue the encrypted value
     * @return the string
     * @throws Exception the exception
     */
    @Override
    public String decrypt(String encryptedValue) 
	throws Exception
    {
	// Base 64 decode and decrypt
	byte[] valDec = Base64.decode(encryptedValue);
	valDec = decryptBytes(valDec);
	return new String(valDec, CHARSET);
    }

    @Override
    public byte[] encryptBytes(byte[] plain) {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_SPEC);
            cipher.init(Cipher.ENCRYPT_MODE, fSecretKey, ivSpec);
            MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
            byte[] encVal = cipher.doFinal(ArrayUtils.addAll(plain, md.digest(plain)));
            encVal = ArrayUtils.addAll(iv, encVal);
            return encVal;
        } catch (Exception ex) {
            Log.error(ex);
        }
        return null;
    }

    @Override
    public byte[] decryptBytes(byte[] cipherText) throws Exception {
        List<AutomationEncryptionKey> keys = fKeyProvider.getKeys();
        byte[] decVal = null;

        byte[] iv = ArrayUtils.subarray(cipherText, 0, IV_LENGTH);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        byte[] encVal = ArrayUtils.subarray(cipherText, IV_LENGTH, cipherText.length);

        Cipher cipher = Cipher.getInstance(CIPHER_SPEC);
        // try each key until the trailing hash matches the decrypted value
        for (AutomationEncryptionKey key : keys) {
            super.setup(key.getKeyBytes());

            cipher.init(Cipher.DECRYPT_MODE, fSecretKey, ivSpec);
            byte[] result = cipher.doFinal(encVal);

            byte[] hash = ArrayUtils.subarray(result, result.length - HASH_LENGTH, result.length);
            result = ArrayUtils.subarray(result, 0, result.length - HASH_LENGTH);

            if (Arrays.equals(hash, MessageDigest.getInstance(HASH_ALGORITHM).digest(result))) {
                decVal = result;
                break;
            }
        }

        super.setup(fKeyProvider.getCurrentKey().getKeyBytes());
        if (decVal == null) {
            throw new GeneralSecurityException("Unable to decrypt value");
        }

        return decVal;
    }

    /**
     * Gets key provider, instantiating the configured provider class by reflection.
     *
     * @return the key provider
     */
    private static IAutomationEncryptionKeyProvider getKeyProvider() {
        Object kp = null;
        try {
            Class<?> clazz = Class.forName( AUTOMATION_KEY_PROVIDER_CLASSNAME );
            kp = clazz.newInstance();
        } catch (Exception ex) {
            // otherwise, fallback to the statically configured key
            kp = new StaticKeyProvider();
        }
        if ( ! (kp instanceof IAutomationEncryptionKeyProvider) )
            throw new IllegalArgumentException( "Invalid AutomationKeyProvider class requested: "+kp );

        return (IAutomationEncryptionKeyProvider)kp;
    }

    /**
    * A simple key provider that just has 1 key in a static final var
    */
   private static class StaticKeyProvider implements IAutomationEncryptionKeyProvider {
      /**
       * The constant SKEY
       */
      private static final String SKEY = "PLACEHOLDERKEY00";
        /**
         * The A key
         */
        private final AutomationEncryptionKey AKEY = new AutomationEncryptionKey(SKEY);

        /**
         * Gets keys.
         *
         * @return the keys
         */
        @Override
        public List<AutomationEncryptionKey> getKeys() {
            List<AutomationEncryptionKey> keys = Lists.newArrayList();
            keys.add(AKEY);
            return keys;
        }

        @Override
        public AutomationEncryptionKey getCurrentKey() {
            return AKEY;
        }

        @Override
        public void addKey(String newKey) {        	
        	// the static key provider ignores new keys
        }
    }
}
