package com.glide.io;

import com.glide.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Encoding stream of bytes into Base64 chunks and writing into
 * CharWriter output stream.
 * @see com.glide.util.Base64
 */
public class Base64EncodingOutStr extends OutputStream {
   private static final int CHUNKLET = 3;  // 3 bytes encode into 4 chars.
   /**
    * A multiple of 3, so a full buffer encodes without '=' padding.
    */
   private static final int CHUNK_SIZE = CHUNKLET * 1000;

   private Writer fWriter;
   private byte[] fBuffer;
   private int fIndex;
   private boolean fLineSeparator;

   /**
    * Construct Base64 format output stream that takes bytes
    * as input and produces Base64 encoded strings
    * @param writer target of the encoded strings
    */
   public Base64EncodingOutStr(Writer writer) {
      this(writer, false);
   }

   /**
    * Construct Base64 format output stream that takes bytes
    * as input and produces Base64 encoded strings
    * @param writer target of the encoded strings
    * @param lineSeparator true if encoded strings should
    * be of standard line length.
    */
   public Base64EncodingOutStr(Writer writer, boolean lineSeparator) {
      fWriter = writer;
      fBuffer = new byte[CHUNK_SIZE];
      fIndex = 0;
      fLineSeparator = lineSeparator;
   }

   @Override
   public void close() throws IOException {
      writeChunk();
      fWriter.close();
   }

   @Override
   public void flush() throws IOException {
      writeChunk();
      fWriter.flush();
   }

   @Override
   public void write(int b) throws IOException {
      // Only the low 8 bits of b are kept.
      fBuffer[fIndex] = (byte)b;
      fIndex += 1;
      if (fIndex >= CHUNK_SIZE) {
         writeChunk();
      }
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      for (int i = off; i < off + len; ++i) {
        write(b[i]);
      }
   }

   @Override
   public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
   }

   /**
    * Each call encodes the buffered bytes on their own. A flush on a count that is not a multiple
    * of 3 ends that piece with '=' padding, and close writes the rest before closing the writer.
    */
   private void writeChunk() throws IOException {
      if (fIndex <= 0) {
         // Nothing buffered to send.
         return;
      }
      byte[] buf = fBuffer;
      // A partial buffer is copied to its exact length because the whole array passed in is
      // encoded.
      if (fIndex < CHUNK_SIZE) {
         buf = new byte[fIndex];
         System.arraycopy(fBuffer, 0, buf, 0, fIndex);
      }
      String enc = new String(com.glide.util.Base64.encodeToChar(buf, fLineSeparator));
      fWriter.write(enc);
      // Re-using existing buffer.
      fIndex = 0;
   }
}
