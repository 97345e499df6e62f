package com.glide.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simple AES encoder/decoder.
 *
 */
public class AESCodec {
   
   /**
    * The constant AES
    */
   private static final String AES = "AES";
   private static final String MD5 = "MD5";
   private static final String UTF8 = "UTF-8";
   
   /**
    * The constant IV_GEN_HASH_IV
    */
   private static final byte[] IV_GEN_HASH_IV;
   /**
    * The constant KEY_GEN_HASH_IV
    */
   private static final byte[] KEY_GEN_HASH_IV;
   
   static {
      Random rand = new Random(46599287);
      IV_GEN_HASH_IV = new byte[41];
      rand.nextBytes(IV_GEN_HASH_IV);
      KEY_GEN_HASH_IV = new byte[59];
      rand.nextBytes(KEY_GEN_HASH_IV);
   }

   /**
    * The F key
    */
   private SecretKey fKey;

   /**
    * The F iv
    */
   private IvParameterSpec fIV;

   /**
    * The F cipher
    */
   private Cipher fCipher;

   /**
    * The F hasher
    */
   private MessageDigest fHasher;
      
   /**
    * Instantiates a new AES codec.
    */
   public AESCodec() {
      try {
         fCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         fHasher = MessageDigest.getInstance(MD5);
         setIV("Acme.example is based in Springfield, Exampleland.");
      } catch (NoSuchAlgorithmException e) {
         Log.error("Unsupported cipher", e);
         throw new IllegalStateException("Unsupported cipher: AES");
      } catch (NoSuchPaddingException e) {
         Log.error("Unsupported padding");
         throw new IllegalStateException("Unsupported padding: PKCS #5");
      }
   }
      
   /**
    * Sets key.
    *
    * @param key the key
    */
   public void setKey(SecretKey key) {
      if (!AES.equals(key.getAlgorithm())) {
         Log.error("Setting key that's not in AES format");
         throw new IllegalArgumentException("Key is not in AES format");
      }
      fKey = key;
   }
      
   /**
    * Sets key.
    *
    * @param keyBytes the key bytes
    */
   public void setKey(byte[] keyBytes) {
      fKey = new SecretKeySpec(hash128(keyBytes, KEY_GEN_HASH_IV), AES);
   }

   /**
    * Sets key.
    *
    * @param keyString the key string
    */
   public void setKey(String keyString) {
      setKey(bytes(keyString));
   }
   
   /**
    * Sets key.
    *
    * @param blob the blob
    */
   public void setKey(ByteBuffer blob) {
      setKey(bytes(blob));
   }
   
   /**
    * Gets key.
    *
    * @return the key
    */
   public SecretKey getKey() {
      return fKey;
   }

   /**
    * Sets iv.
    *
    * @param iv the iv
    */
   public void setIV(IvParameterSpec iv) {
      if (iv == null) {
         throw new IllegalStateException("Initialization vector may not be set to null");
      }
      fIV = iv;
   }
      
   /**
    * Sets iv.
    *
    * @param blob the blob
    */
   public void setIV(byte[] blob) {
      setIV(new IvParameterSpec(hash128(blob, IV_GEN_HASH_IV)));
   }
   
   /**
    * Sets iv.
    *
    * @param blob the blob
    */
   public void setIV(ByteBuffer blob) {
      setIV(bytes(blob));
   }

   /**
    * Sets iv.
    *
    * @param ivString the iv string
    */
   public void setIV(String ivString) {
      setIV(bytes(ivString));
   }

   /**
    * Gets iv.
    *
    * @return the iv
    */
   public IvParameterSpec getIV() {
      return fIV;
   }
   
   /**
    * Encrypt byte [ ].
    *
    * @param blob the blob
    * @return the byte [ ]
    */
   public byte[] encrypt(byte[] blob) {
      if (fKey == null) {
         throw new IllegalStateException("Cannot encrypt without a key");
      }
      
      try {
         fCipher.init(Cipher.ENCRYPT_MODE, fKey, fIV);
         return fCipher.doFinal(blob);
      } catch (Exception e) {
         Log.error("Problem while encrypting", e);
         throw new IllegalStateException("Problem while encrypting");
      }
   }
   
   /**
    * Decrypt byte [ ].
    *
    * @param blob the blob
    * @return the byte [ ]
    */
   public byte[] decrypt(byte[] blob) {
      if (fKey == null) {
         throw new IllegalStateException("Cannot decrypt without a key");
      }
      
      try {
         fCipher.init(Cipher.DECRYPT_MODE, fKey, fIV);
         return fCipher.doFinal(blob);
      } catch (Exception e) {
         throw new IllegalStateException("Problem while decrypting");
      }
   }
   
   /**
    * Encrypt byte buffer.
    *
    * @param blob the blob
    * @return the byte buffer
    */
   public ByteBuffer encrypt(ByteBuffer blob) {
      return bytesToByteBuffer(encrypt(bytes(blob)));
   }
   
   /**
    * Decrypt byte buffer.
    *
    * @param blob the blob
    * @return the byte buffer
    */
   public ByteBuffer decrypt(ByteBuffer blob) {
      return bytesToByteBuffer(decrypt(bytes(blob)));
   }
   
   /**
    * Encrypt string.
    *
    * @param blob the blob
    * @return the string
    */
   public String encrypt(String blob) {
      return bytesToString(encrypt(base64Bytes(blob)));
   }
   
   /**
    * Decrypt string.
    *
    * @param blob the blob
    * @return the string
    */
   public String decrypt(String blob) {
      return bytesToString(decrypt(base64Bytes(blob)));
   }
   
   //
   // UTILITY METHODS
   //
   
   private byte[] base64Bytes(String s) {
      return Base64.decode(s);
   }
   
   /**
    * Bytes byte [ ].
    *
    * @param s the s
    * @return the byte [ ]
    */
   private byte[] bytes(String s) {
      if (s == null) {
         return null;
      }
      byte[] result = null;   
      try {
         result = s.getBytes(UTF8);
      } catch (UnsupportedEncodingException e) {
         Log.error("Unsupported character encoding");
         throw new IllegalStateException("Unsupported character encoding: UTF-8");
      }
      return result;
   }
   
   /**
    * Bytes byte [ ].
    *
    * @param buff the buff
    * @return the byte [ ]
    */
   private byte[] bytes(ByteBuffer buff) {
      if (buff == null) {
         return null;
      }
      ByteBufferUtil.flipper(buff);
      byte[] bytes = new byte[buff.limit()];
      buff.get(bytes);
      buff.rewind();
      return bytes;
   }
   
   /**
    * Bytes to string string.
    *
    * @param bytes the bytes
    * @return the string
    */
   private String bytesToString(byte[] bytes) {
      return Base64.encode(bytes);
   }

   /**
    * Bytes to byte buffer byte buffer.
    *
    * @param bytes the bytes
    * @return the byte buffer
    */
   private ByteBuffer bytesToByteBuffer(byte[] bytes) {
      return ByteBuffer.wrap(bytes);
   }
   
   /**
    * Hash 128 byte [ ].
    *
    * @param byteArray the byte array
    * @param iv the iv
    * @return the byte [ ]
    */
   private byte[] hash128(byte[] byteArray, byte[] iv) {
      fHasher.reset();
      fHasher.update(iv);
      return fHasher.digest(byteArray);
   }
      
}
