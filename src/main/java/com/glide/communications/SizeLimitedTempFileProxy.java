/*
 * Wraps a newly created temporary file in a SizeLimitedOutputStream, so callers write bytes to the
 * file under a byte limit set at construction and can ask beforehand whether a given count still
 * fits. The file is opened for writing in the constructor, and writes go through write. close
 * hands the stream to IOUtils.closeQuietly, while getFile still returns the file afterwards.
 */
package com.glide.communications;

import com.glide.util.FileUtil;
import com.glide.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SizeLimitedTempFileProxy {

   private String fTmpFileSuffix;
   private String fTmpFilePrefix;
   private File fTempFile;
   private OutputStream fOutputStream;
   private SizeLimitedOutputStream fSizedOutputStream;

   public SizeLimitedTempFileProxy(final String tmpFilePrefix, final String tmpFileSuffix,
         final long limit) throws IOException {
      this.fTmpFilePrefix = tmpFilePrefix;
      this.fTmpFileSuffix = tmpFileSuffix;
      // The name comes from FileUtil.createTempFileName with the prefix, the suffix and this
      // instance, and the FileOutputStream below opens that path at once.
      this.fTempFile = new File(FileUtil.createTempFileName(this.fTmpFilePrefix,
            this.fTmpFileSuffix, this));
      // Both fields hold the same wrapper: fOutputStream is used for writing and closing, and
      // fSizedOutputStream for the canWrite check.
      this.fOutputStream = this.fSizedOutputStream = new SizeLimitedOutputStream(
            new FileOutputStream(this.fTempFile), limit);
   }

   public boolean canWrite(int bytesCount) {
      return this.fSizedOutputStream.canWrite(bytesCount);
   }

   public File getFile() {
      return this.fTempFile;
   }

   public void close() {
      IOUtils.closeQuietly(this.fOutputStream);
   }

   public void write(byte[] b, int off, int len) throws IOException {
      this.fOutputStream.write(b, off, len);
   }
}
