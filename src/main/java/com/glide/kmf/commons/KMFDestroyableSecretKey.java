/*
 * SecretKey that keeps its own copy of raw key bytes, which it can wipe in place.
 */
package com.glide.kmf.commons;

import java.util.Arrays;

import javax.crypto.SecretKey;

public class KMFDestroyableSecretKey implements SecretKey {

  private byte[] fKeyBytes;
  private String fAlgorithm;
  private boolean fIsDestroyed;

  KMFDestroyableSecretKey(byte[] keyBytes, int offset, int length,
      String alg) {
    // Copies only the slice, so offset 4 with length 16 copies source bytes 4 to 19; an
    // out-of-range slice makes arraycopy throw.
    fKeyBytes = new byte[length];
    System.arraycopy(keyBytes, offset, fKeyBytes, 0, length);
    fAlgorithm = alg;
  }

  @Override
  public String getAlgorithm() {
    return fAlgorithm;
  }

  @Override
  public String getFormat() {
    return "RAW";
  }

  @Override
  public byte[] getEncoded() {
    return fKeyBytes;
  }

  @Override
  public void destroy() {
    // Overwrites the same array that getEncoded returns, so references obtained earlier also see
    // -128 in every byte.
    Arrays.fill(fKeyBytes, Byte.MIN_VALUE);
    fIsDestroyed = true;
  }

  @Override
  public boolean isDestroyed() {
    return fIsDestroyed;
  }

}
