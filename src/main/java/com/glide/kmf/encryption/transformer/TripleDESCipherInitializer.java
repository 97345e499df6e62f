/*
 * Sets up a caller-supplied Cipher for Triple DES encryption from the key held in a
 * SymmetricCipherInput. initializeCipher pulls out the cipher and the Key and hands them to
 * initCipher. initCipher rebuilds the key through a SecretKeyFactory for the key's own algorithm
 * and a DESedeKeySpec over its encoded bytes. It then calls init in ENCRYPT_MODE with no
 * parameters. Each checked failure along the way, plus IllegalArgumentException, is rethrown as
 * CryptoOperationException carrying the cause.
 */
package com.glide.kmf.encryption.transformer;

import com.glide.kmf.commons.CryptoOperationException;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Initializes a Triple DES cipher for encryption without an IV. The secret key
 * object is generated from a SecretKeyFactory and a DESedeKeySpec.
 */
public class TripleDESCipherInitializer implements ISymmetricCipherInitializer {

	@Override
   public void initializeCipher(SymmetricCipherInput symmetricCipherInput)
         throws CryptoOperationException {
      
      initCipher(symmetricCipherInput.getCipher(), 
            symmetricCipherInput.getSecretKey().getKey());
    
   }
	
	 private void initCipher(Cipher cipher, Key key) throws CryptoOperationException {
      try {
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
               key.getAlgorithm());
         // DESedeKeySpec reads the first 24 bytes of the encoded key and throws
         // InvalidKeyException when fewer are present, which the handler below converts.
         KeySpec keySpec = new DESedeKeySpec(key.getEncoded());
         SecretKey fSecretKey = keyFactory.generateSecret(keySpec);
         
         cipher.init(Cipher.ENCRYPT_MODE, fSecretKey);
         
      } catch (NoSuchAlgorithmException e) {
         throw new CryptoOperationException("Could not find the Key "
            + "algorithm, while initializing cipher: " + e.toString(), e);
      } catch (InvalidKeySpecException e) {
         throw new CryptoOperationException("Invalid key spec specification, "
            + "while initializing cipher: " + e.toString(), e);
      } catch (InvalidKeyException e) {
         throw new CryptoOperationException("Invalid key, while initializing "
         + "cipher: " + e.toString(), e);
      } catch (IllegalArgumentException e) {
         throw new CryptoOperationException("Illegal argument, while "
            + "initializing cipher: " + e.toString(), e);
      }
    }

}
