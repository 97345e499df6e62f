package com.glide.util;

import java.math.BigInteger;

/**
 * Wraps up the key provided as a string.  The string is either a big integer
 * representing the literal key bytes or the Base64 encoding of the key bytes.
 *
 */
public class AutomationEncryptionKey {
   private String fKey;
   
   /**
    * Instantiates a new Automation encryption key.
    *
    * @param key the key
    */
public AutomationEncryptionKey(String key) {
      fKey = key;
   }
   
   /**
    * Gets key bytes.
    *
    * @return the key bytes
    */
public byte[] getKeyBytes() {
      try {
         // See if the key is a big int, representing literal bytes
         BigInteger b = new BigInteger(fKey);
         return b.toByteArray();
      } catch (NumberFormatException ex) {
         // if the key is not a big int, it must be Base64
         return Base64.decode(fKey);
      }
   }
   
   /**
    * Gets key.
    *
    * @return the key
    */
public String getKey() {
	   return fKey;
   }
}
