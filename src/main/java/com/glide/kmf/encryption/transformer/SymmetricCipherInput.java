package com.glide.kmf.encryption.transformer;

import com.glide.kmf.commons.KMFKeyWrapper;

import javax.crypto.Cipher;

/**
 * This class holds relevant objects that need to be initialized for configuring
 * a cipher object.
 */
public class SymmetricCipherInput {

   private final Cipher fCipher;
   private final KMFKeyWrapper fSecretKey;
   private final byte[] fIvBytes;

   public SymmetricCipherInput(Cipher cipher, KMFKeyWrapper secretKey, byte[] ivBytes) {
      fCipher = cipher;
      fSecretKey = secretKey;
      fIvBytes = ivBytes;
   }

   public Cipher getCipher() {
      return fCipher;
   }

   public KMFKeyWrapper getSecretKey() {
      return fSecretKey;
   }

   public byte[] getIvBytes() {
      return fIvBytes;
   }

}
