package com.glide.kmf.hash;

import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.transformer.IKMFTransformer;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.crypto.Mac;

/**
 * Factory to create a {@link #getHmacGeneratingTransformer(KMFKeyWrapper) transformer} 
 * to perform the Hmac generation operation.
 *
 */
public class KMFHMacFactory {

   /**
	 * Creates a {@link com.glide.kmf.commons.transformer.IKMFTransformer} to 
	 * generate the digest in HMAC format with the given {@link KMFKeyWrapper}.
	 * @param secretKey KMF key wrapper containing the secret key used to 
	 * initialize the {@link Mac mac}.
	 * @return {@link com.glide.kmf.commons.transformer.IKMFTransformer} to 
	 * generate digest in HMAC format.
	 * @exception IllegalArgumentException if secretKey is not hmac key or is invalid.
	 */
	public static IKMFTransformer getHmacGeneratingTransformer(
			KMFKeyWrapper secretKey){

		Objects.requireNonNull(secretKey);
		
		if (! "HMAC".equalsIgnoreCase(secretKey.getKMFKeyMetadata().getAlg())) {
			throw new IllegalArgumentException("Cannot generate hmac with non hmac key");
		}

		final String macString = secretKey.getKMFKeyMetadata().getAlg() + 
				secretKey.getKMFKeyMetadata().getHashingAlg();

		final Mac mac = buildMac(macString);
		initMac(mac, secretKey.getKey());

		final KMFMacTransformer trans =  new KMFMacTransformer(mac);
			
		return trans;
   }

	private static Mac buildMac(String cipherString) {
		if (cipherString == null) {
			throw new IllegalArgumentException("Cipher cannot be null");
		}

		try {
			return Mac.getInstance(cipherString);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	private static void initMac(Mac cipher, Key key) {
		try {
			cipher.init(key);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException("bad key");
		}
	}
	
}
