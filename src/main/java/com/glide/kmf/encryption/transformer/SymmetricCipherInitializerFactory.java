/*
 * Maps an algorithm name through KMFKeyAlgorithm.forAlgorithmName to the matching symmetric cipher
 * initializer: AES gets an AESCipherInitializer, TRIPLEDES a TripleDESCipherInitializer, and any
 * other constant raises InvalidAlgorithmParameterException naming the requested algorithm.
 */
package com.glide.kmf.encryption.transformer;

import com.glide.kmf.commons.KMFKeyAlgorithm;

import java.security.InvalidAlgorithmParameterException;

/**
 * Factory returns cipher initializer common for all kind of symmetric ciphers
 *
 */
public class SymmetricCipherInitializerFactory {

   public static ISymmetricCipherInitializer getCipherIntializer(String algorithm)
      throws InvalidAlgorithmParameterException {
   	
   	final KMFKeyAlgorithm algo = KMFKeyAlgorithm.forAlgorithmName(algorithm);
   	
      // Each call returns a new initializer instance.
      switch (algo) {
      	case AES:
            return new AESCipherInitializer();
         case TRIPLEDES:
            return new TripleDESCipherInitializer();
         default:
            throw new InvalidAlgorithmParameterException("Unsupported algorithm to"
               + " perform symmetric encryption with :" + algorithm);
      }
   }
}
