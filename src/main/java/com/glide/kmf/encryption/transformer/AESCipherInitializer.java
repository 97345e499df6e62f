/*
 * Initializes a symmetric Cipher for encryption with the IV carried in SymmetricCipherInput,
 * choosing the parameter spec from the key's mode. GCM mode, matched ignoring case, gets a
 * GCMParameterSpec with a 128-bit tag; every other mode gets a plain IvParameterSpec. Checked
 * exceptions from Cipher.init are rethrown as CryptoOperationException with the cause attached.
 */
package com.glide.kmf.encryption.transformer;

import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.KMFAESEncryptionMode;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

public class AESCipherInitializer implements ISymmetricCipherInitializer{
  /**
   * Tag length in bits, as GCMParameterSpec expects; 128 bits adds 16 bytes to the ciphertext.
   */
  public final static int GCM_MAC_LENGTH = 128;
  public static int SUPPORTED_IV_LENGTH = 16;


  @Override
  public void initializeCipher(SymmetricCipherInput symmetricCipherInput) throws CryptoOperationException {
    final AlgorithmParameterSpec ivSpec;

    if(KMFAESEncryptionMode.GCM.getModeName().equalsIgnoreCase(symmetricCipherInput.getSecretKey()
        .getKMFKeyMetadata().getMode())) {
      ivSpec = new GCMParameterSpec(GCM_MAC_LENGTH, symmetricCipherInput.getIvBytes());
    } else {
      // For block modes such as CBC, the IV must match the block size, or init throws
      // InvalidAlgorithmParameterException.
      ivSpec = new IvParameterSpec(symmetricCipherInput.getIvBytes());
    }
    initCipher(symmetricCipherInput.getCipher(), symmetricCipherInput.getSecretKey().getKey(), ivSpec);
  }

  private void initCipher(Cipher cipher, Key key, AlgorithmParameterSpec spec) throws CryptoOperationException {
    try {
      cipher.init(Cipher.ENCRYPT_MODE, key, spec);
    } catch (InvalidKeyException e) {
      throw new CryptoOperationException("Could not find the Key , while initializing cipher: " + e.toString(), e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new CryptoOperationException("Invalid key algorithm, while initializing cipher: " + e.toString(), e);
    }
  }
}
