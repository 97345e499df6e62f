package com.glide.io;

import com.glide.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Decoding Base64 chunks read from CharReader input stream.
 *  @see com.glide.util.Base64
 */
public class Base64DecodingInStr extends InputStream {
   private static final int CHUNKLET = 4;  // 4 chars decode into 3 bytes.
   private static final int CHUNK = 1000 * CHUNKLET;
   /**
    * Masking maps negative bytes to 128..255 so they are never mistaken for the -1 end marker.
    */
   private static final int BYTE_MASK = 0xFF;

   private Reader fReader;
   private String fRemainder;
   private byte[] fBytes;
   private int fIndex;
   private char[] fChars;

   public Base64DecodingInStr(Reader reader) {
      fReader = reader;
      fRemainder = "";   // Trailing part of a chunk (if any).
      fBytes = new byte[0];
      fIndex = 0;
      fChars = new char[CHUNK];
   }

   @Override
   public int read() throws IOException {
      // An exhausted buffer is refilled from the reader. If the refill is also empty, the stream
      // reports its end.
      if (fIndex >= fBytes.length) {
         fBytes = getBytes();
         fIndex = 0;
      }
      if (fIndex >= fBytes.length) {
         return -1;
      }
      else {
         // Return unsigned byte as int.
         return fBytes[fIndex++] & BYTE_MASK;
      }
   }


   private byte[] getBytes() throws IOException {
      // Read up to CHUNK characters at a time, until a whole group is at hand or the input ends,
      // and remove whitespace. The count is 0 only at end of input. Whitespace is dropped so line
      // breaks in the encoded text do not shift the 4-character groups.
      String ins = "";
      int n;
      while (fRemainder.length() + ins.length() < CHUNKLET && (n = fReader.read(fChars)) >= 0) {
         ins += new String(fChars, 0, n).replaceAll("\\s", "");
      }
      int count = ins.length();

      // Decoded chunk must be ok,
      // i.e. its length must be a multiple of CHUNKLET
      int use = fRemainder.length() + count;
      // Example: 2 chars kept from before plus 9 new makes 11, so 3 are held back and 8 are
      // decoded.
      int remaining = (use % CHUNKLET);
      if (remaining != 0) {
         use -= remaining;
      }

      // Prepend the previous remainder and keep the trailing
      // partial CHUNKLET (if any) for the next call.
      String b64 = fRemainder + ins;
      fRemainder = b64.substring(b64.length() - remaining);
      b64 = b64.substring(0, b64.length() - remaining);

      // At the end of input, there's no extra to add.
      // But we might need to append "=".
      // (first condition required for perf)
      if (b64.length() == 0) {
         b64 = fRemainder;
         fRemainder = "";
         // Only at end of input is the leftover padded with '=' to a whole group, e.g. 3 chars get
         // one '='.
         while (count == 0 && b64.length() % CHUNKLET != 0) {
            b64 = b64 + "=";
         }
      }
      return Base64.decode(b64);
   }
}
