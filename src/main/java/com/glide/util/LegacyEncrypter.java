package com.glide.util;

import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Class used to encrypt/decrypt strings and bytes with Triple DES in ECB mode.
 */
public class LegacyEncrypter extends AGlideEncrypter
{
	/**
	 * Triple DES (DESede), default provider
	 */
	public static final String TRIPLEDES = "DESede";

	/**
	 * Algorithm 3 DES (DESede): "DESede/ECB/PKCS5Padding"
	 */
	private final static String fTDESAlgorithm = TRIPLEDES + "/" + "ECB" + "/" + "PKCS5Padding";

	// key store to use
	private static AKeyStore fKeyStore = new DefaultKeyStore();

	// secret key used for encryption
	protected SecretKey fSecretKey;

	// sets the key store used by the no-argument constructor
	public static void setKeyStore(AKeyStore keyStore)
	{
		fKeyStore = keyStore;
	}

	/**
	 * Constructor - uses the key from the assigned key store
	 * @throws Exception
	 */
	public LegacyEncrypter() throws Exception
	{
		this(getKeyStore().getKey());
	}

	/**
	 * Constructor - uses the given secret key
	 * @throws Exception
	 */
	public LegacyEncrypter(byte[] encryptionKey) throws Exception
	{
		setup(encryptionKey);
	}

	/**
	 * Constructor - uses the bytes of the given string as secret key
	 * @throws Exception
	 */
	public LegacyEncrypter(String encryptionKey) throws Exception
	{
		this(encryptionKey.getBytes());
	}

	/**
	 * Get the assigned key store. For this class, the key store is only used
	 * if LegacyEncrypter() is created via its no-argument constructor.
	 * @return the assigned key store
	 */
	protected static AKeyStore getKeyStore()
	{
		return fKeyStore;
	}

	// builds the secret key from the given key bytes (at least 24 bytes)
	protected void setup(byte[] encryptionKey) throws Exception
	{
		if (encryptionKey == null || encryptionKey.length == 0)
		{
			throw new IllegalArgumentException("Encryption key must be specified");
		}

		// The key factory is for converting DES keys into SecretKeys
		if (encryptionKey.length < 24)
		{
			throw new IllegalArgumentException("Encryption key was less than 24 bytes");
		}

		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(TRIPLEDES);

		KeySpec keySpec = new DESedeKeySpec(encryptionKey);

		// now generate the key
		fSecretKey = keyFactory.generateSecret(keySpec);
	}

	@Override
	public String encrypt(String unencryptedString) throws Exception
	{
		if (StringUtil.nil(unencryptedString))
			return "";
		byte[] encryptedString = encryptBytes(unencryptedString.getBytes());
		return StringUtil.base64Encode(encryptedString);
	}

	@Override
	public byte[] encryptBytes(byte[] plain)
	{
		byte[] result;
		try
		{
			Cipher cipher = Cipher.getInstance(fTDESAlgorithm);
			cipher.init(Cipher.ENCRYPT_MODE, fSecretKey);
			result = cipher.doFinal(plain);
		}
		catch (Exception e)
		{
			Log.error(e);
			result = null;
		}
		return result;
	}

	@Override
	public String decrypt(String encryptedString) throws Exception
	{
		if (StringUtil.nil(encryptedString))
			return "";
		byte[] encryptedBytes = StringUtil.base64DecodeAsBytes(encryptedString);
		byte[] plainBytes = null;
		try
		{
			plainBytes = decryptBytes(encryptedBytes);
		}
		catch (GeneralSecurityException ie)
		{
			if (fDebugEnabled.isTrue() && StringUtil.notNil(encryptedString))
			{
				String strPrefix = "";
				if (encryptedString.length() > 3)
				{
					strPrefix = encryptedString.substring(0, 3);
				}
				else
				{
					strPrefix = encryptedString;
				}

				Log.warn("string may not be encrypted. Starting with: " + strPrefix, ie);
			}
			else
			{
				Log.warn("string may not be encrypted", ie);
			}

			// return orig value since may not be encrypted...
			return encryptedString;
		}

		return new String(plainBytes);
	}

	@Override
	public byte[] decryptBytes(byte[] cipherText) throws Exception
	{
		Cipher cipher = Cipher.getInstance(fTDESAlgorithm);
		cipher.init(Cipher.DECRYPT_MODE, fSecretKey);
		return cipher.doFinal(cipherText);
	}
}
