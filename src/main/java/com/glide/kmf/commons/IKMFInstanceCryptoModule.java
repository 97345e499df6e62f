/*
 * Contract for a crypto module that wraps and unwraps keys, signs and verifies byte arrays, and
 * encrypts and decrypts messages. Module failures are reported as CryptoModuleException and
 * operation failures as CryptoOperationException.
 */
package com.glide.kmf.commons;

import com.glide.kmf.commons.exceptions.CryptoModuleException;

import java.security.Key;
import java.security.SignatureException;

import javax.crypto.SecretKey;

public interface IKMFInstanceCryptoModule {

  public byte[] wrapKey(Key key)
      throws CryptoOperationException, CryptoModuleException;

  /**
   * The caller supplies the algorithm and key size along with the wrapped bytes, so both must be
   * kept next to the wrapped form.
   */
  public Key unwrapKey(byte[] wrappedKey, KMFKeyAlgorithm algorithm, int keyBits)
      throws CryptoOperationException, CryptoModuleException,
      CryptoOperationException;

  public SecretKey unwrapAESKey(byte[] wrappedKey)
      throws CryptoOperationException, CryptoModuleException;

  public byte[] sign(byte[] objectToSign)
      throws CryptoModuleException, CryptoOperationException;

  /**
   * Returns a boolean result and can also throw SignatureException.
   */
  public boolean verifySignature(byte[] signature, byte[] objectToCheck)
      throws CryptoOperationException, CryptoModuleException,
      SignatureException;

  public byte[] encryptMessage(byte[] messageToEncrypt)
      throws CryptoOperationException, CryptoModuleException;

  public byte[] decryptMessage(byte[] wrappedAESKey)
      throws CryptoModuleException, CryptoOperationException;

}
