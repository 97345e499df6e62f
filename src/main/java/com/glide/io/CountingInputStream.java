package com.glide.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>The {@link InputStream} implementation counts the number of bytes read.</p>
 *
 */
public class CountingInputStream extends FilterInputStream {
   /**
    * Counts only bytes returned by read. Skipped bytes are not counted, and bytes read again after
    * reset are counted again.
    */
   private int fBytesRead;
   /**
    * Nesting depth of read calls. FilterInputStream.read(byte[]) calls read(byte[], int, int) on
    * this object, so only the outermost call, at depth 1, adds to the count and no byte is counted
    * twice.
    */
   private int fReading;

   /**
    * Creates a new CountingInputStream.
    * @param is decorated InputStream
    */
   public CountingInputStream(InputStream is) {
      super(is);
   }

   /**
    * <p>See the general contract of the <code>read</code> method of <code>InputStream</code>.</p>
    *
    * @return the next byte of data, or <code>-1</code> if the end of the stream is reached.
    * @throws IOException if an I/O error occurs.
    * @see java.io.FilterInputStream#read()
    */
   public int read() throws IOException {
      fReading += 1;
      final int answer = super.read();
      if (answer != -1 && fReading == 1) {
         incrementLength(1);
      }
      fReading -= 1;
      return answer;
   }

   /**
    * <p>See the general contract of the <code>read</code> method of <code>InputStream</code>.</p>
    *
    * @param b the buffer into which the data is read.
    * @param off the start offset of the data.
    * @param len the maximum number of bytes read.
    * @return the number of bytes read, or <code>-1</code> if the end of the stream has been reached.
    * @throws IOException if an I/O error occurs.
    * @see java.io.FilterInputStream#read(byte[], int, int)
    */
   public int read(byte b[], int off, int len) throws IOException {
      fReading += 1;
      final int answer = super.read(b, off, len);
      // End of stream (-1) adds nothing, and a read of 0 bytes adds 0.
      if (answer != -1 && fReading == 1) {
         incrementLength(answer);
      }
      fReading -= 1;
      return answer;
   }

   /**
    * <p>See the general contract of the <code>read</code> method of <code>InputStream</code>.</p>
    *
    * @param b the buffer into which the data is read.
    * @return the number of bytes read, or <code>-1</code> if the end of the stream has been reached.
    * @throws IOException if an I/O error occurs.
    * @see java.io.FilterInputStream#read(byte[])
    */
   public int read(byte b[]) throws IOException {
      fReading += 1;
      final int answer = super.read(b);
      if (answer != -1 && fReading == 1) {
         incrementLength(answer);
      }
      fReading -= 1;
      return answer;
   }

   /**
    * Returns the total number of bytes read.
    */
   public int getBytesRead() {
      return fBytesRead;
   }

   private void incrementLength(int length) {
      fBytesRead += length;
   }
}
