/*
 * Prepares the cipher held in a SymmetricCipherInput for encryption, reporting failures as
 * CryptoOperationException.
 */
package com.glide.kmf.encryption.transformer;

import com.glide.kmf.commons.CryptoOperationException;

public interface ISymmetricCipherInitializer {
  void initializeCipher(SymmetricCipherInput symmetricCipherInput) throws CryptoOperationException;
}
