package com.glide.kmf.encryption.transformer;

import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.transformer.KMFCipherTransformer;
import com.glide.script.fencing.Digest;
import com.glide.util.Log;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class KMFEncryptionTransformerFactory implements IKMFEncryptionTransformerFactory {
  public final static  int GCM_MAC_LENGTH = 128;
  private final SecureRandom fSecureRandom;
  public static int SUPPORTED_IV_LENGTH = 16;

  public KMFEncryptionTransformerFactory() {
    fSecureRandom = new SecureRandom();
  }

  @Override
  public IKMFTransformer build(KMFKeyWrapper secretKey, boolean base64Encoded) throws CryptoOperationException {
    // Build the cipher, and then the initialization vector
    Cipher cipher = buildCipher(secretKey.getKMFKeyMetadata().getCipherSpecification());
    final byte[] ivBytes = getIv(cipher, secretKey);
    final String alg;
    //Initialize the cipher
    try {
       alg = secretKey.getKMFKeyMetadata().getAlg();
      ISymmetricCipherInitializer si = SymmetricCipherInitializerFactory.getCipherIntializer(alg);
      SymmetricCipherInput input = new SymmetricCipherInput(cipher, secretKey, ivBytes);
      si.initializeCipher(input);
    } catch (InvalidAlgorithmParameterException |
        CryptoOperationException e) {
      throw new CryptoOperationException("Failed to initialize the cipher:" + e.toString(), e);
    }

    // Construct the encrypting transformer
    IKMFTransformer transformer = new KMFCipherTransformer(cipher);

    // *If* required, place the Base-64 encoder after the cipher
    if (base64Encoded) {
      Base64.Encoder encoder = Base64.getUrlEncoder();
      if(alg != null && alg.equalsIgnoreCase("desede")) {
        encoder = Base64.getEncoder();
      }
      IKMFTransformer base64Encoder = new KMFBase64EncodingTransformer(encoder);
      transformer = transformer.then(base64Encoder);
    }

    // If we require equality-preserving encryption, then we just return
    if (secretKey.getKMFKeyMetadata().isEqualityPreserving()) {
      return transformer;
    }

    // If we reach here, then we want randomized encryption, which means we prefix the output with the IV.
    IKMFTransformer ivPrefixer = new KMFIvPrefixingTransformer(ivBytes);
    return ivPrefixer.wrap(transformer);
  }

  /**
   * Build and return the symmetric encryption {@link Cipher} that we were configured to use
   * @return The {@link Cipher}
   */
  private Cipher buildCipher(String cipherString) {
    if(cipherString == null) {
      throw new IllegalArgumentException("Cipher cannot be null");
    }
    try {
      return Cipher.getInstance(cipherString);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Build the initialization vector for the given {@link Cipher}: derived from the key digest for
   * equality-preserving keys, otherwise random and sized to the cipher's block size
   * @param cipher The {@link Cipher} for which we build the initialization vector
   * @return The initialization vector
   */
  private byte[] getIv(Cipher cipher, KMFKeyWrapper secretKey) {
    if(secretKey.getKMFKeyMetadata().isEqualityPreserving()) {
      ByteArrayInputStream byteArrayInputStrem = new ByteArrayInputStream(secretKey.getKey().getEncoded());
      try {
        Digest digest = new Digest();
        byte[] staticSha = digest.digest(byteArrayInputStrem, Digest.HashingAlgorithm.SHA256);
        return Arrays.copyOfRange(staticSha, 0, SUPPORTED_IV_LENGTH);
      } catch (Digest.DigestHashException e) {
        String errorMsg = String.format("Failed to generate digest for key with sys_id: %s using hashing algorithm: %s"
            , secretKey.getKMFKeyMetadata().getKeyId(), Digest.HashingAlgorithm.SHA256.toString());
        Log.error(errorMsg);
        throw new IllegalStateException(errorMsg);
      }
    } else {
      return getRandom(cipher.getBlockSize());
    }
  }

  /**
   * Create an array of random bytes with the specified <code>size</code>
   * @param size The size of the desired array
   * @return An array of bytes the specified <code>length</code>, and with random content.
   */
  private byte[] getRandom(int size){
    byte[] bytes = new byte[size];
    fSecureRandom.nextBytes(bytes);
    return bytes;
  }
}
