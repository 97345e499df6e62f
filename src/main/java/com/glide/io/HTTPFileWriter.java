package com.glide.io;

import com.glide.communications.HTTPDownloader;
import com.glide.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * HTTPFileWriter writes data from the HttpClient method
 * into a file, when the GET returns successfully.
 * Individual writer objects are bound to a single file and
 * can be used to write response for only one outstanding HTTP GET.
 *
 */
public class HTTPFileWriter implements HTTPDownloader.Writer {
  /**
   * 1,024,000 bytes. This is both the read buffer size and the step between progress reports.
   */
  private static final int DOWNLOAD_CHUNK = (1024 * 1000);
  private static final String DOWNLOADING = "downloading";

  private File fTargetFile;
  private File fTempFile;
  private String fLastError;
  /** Listener notified of download progress. */
  private StreamMonitor.ProgressListener fStreamProgressListener;

  /**
   * Construct HTTPFileWriter for a known
   * target file.   File can then be checked for
   * existence, etc., if desired, prior to read attempt.
   * @param targetFilePath Path of the target file.
   */
   public HTTPFileWriter(String targetFilePath) {
      setTargetFile(new File(targetFilePath));
   }

   public void setTargetFile(File targetFile) {
      fTargetFile = targetFile;
      // The temporary file sits next to the target, e.g. report.csv gets report.csv.downloading,
      // so the final rename stays in one directory. A target with no parent resolves both against
      // the current directory.
      fTempFile = new File(targetFile.getParentFile(),
                           targetFile.getName() + "." + DOWNLOADING);
   }

   public void setFileSizeLimit(boolean fileSizeLimit) {
   }

   public File getTargetFile() {
      return fTargetFile;
   }

   /**
    * Provide reason that write failed.
    */
   public String getLastError() {
      return fLastError;
   }

   public void setStreamProgressListener(StreamMonitor.ProgressListener streamProgressListener) {
      fStreamProgressListener = streamProgressListener;
   }

   /**
    * Write the http GET response data to the target file.
    * @param method the HttpClient object containing the result of the
    * HTTP GET and the stream to read it from.
    * @return true if all succeeded
    */
   public boolean writeResponse(GetMethod method) {
      boolean succeeded = false;
      long bodyLen = 0;
      long count = 0;
      boolean readFailed = false;
      if (fTargetFile == null || fTempFile == null) {
         return false;
      }
      InputStream is = null;
      OutputStream os = null;
      try {
         // HttpClient gives -1 when the response declares no length.
         bodyLen = method.getResponseContentLength();
         is = method.getResponseBodyAsStream();
         byte[] s_buffer = new byte[DOWNLOAD_CHUNK];
         // Starts at -1 so the first read always reports.
         long prevCount = -1;
         // Write to temporary file, then rename
         // iff download succeeded.
         os = new FileOutputStream(fTempFile);
         for (int len = is.read(s_buffer); len > 0; len = is.read(s_buffer)) {
            count += len;
            os.write(s_buffer, 0, len);
            // Reports once each time the total crosses a chunk boundary. Totals of 500,000 and
            // then 900,000 report only at the first; 1,100,000 reports again.
            long i = count / DOWNLOAD_CHUNK;
            if (i != prevCount) {
               prevCount = i;
               if (fStreamProgressListener != null) {
                  fStreamProgressListener.notify(count, bodyLen);
               }
               Log.info("Downloading " + fTargetFile.getAbsolutePath() + ", " + count + " bytes");
            }
         }
      }
      catch (Exception e) {
         readFailed = true;
         fLastError = e.getMessage();
         Log.error(e);
      }
      finally {
         // Close failures are ignored. The outcome depends only on the bytes counted.
         try {
            if (os != null) {
               os.close();
            }
            if (is  != null) {
               is.close();
            }
         } catch (IOException ioe) {
            // No error recovery required.
         }
         if (method != null) {
            // The connection is released whatever happened above.
            method.releaseConnection();
         }
      }
      // Success needs a non-empty body matching the declared length exactly. A declared length of
      // 0 counts as failure.
      if (count > 0 && count == bodyLen) {
         succeeded = true;
      }
      // An undeclared length (-1) counts as success for any byte count, unless reading failed.
      if (bodyLen == -1 && !readFailed) {
         succeeded = true;
      }
      if (!succeeded) {
        // On failure the temporary file is removed, and any existing target is left as it was.
        fLastError = "Incomplete download " + fTargetFile.getAbsolutePath() + ", " + count + " of " + bodyLen + " bytes";
        Log.info(fLastError);
        if (fTempFile != null && fTempFile.exists()) {
            fTempFile.delete();
        }
      }
      else {
         // Rename the temporary file to the final filename,
         // and we're done (assuming there was no error requiring delete,
         // above).
         Log.info("Downloaded " + fTargetFile.getAbsolutePath() + ", " + count + " bytes");
         if (!fTempFile.renameTo(fTargetFile)) {
            fTargetFile.delete();
            if (!fTempFile.renameTo(fTargetFile)) {
               succeeded = false;
               fLastError = "Could not rename " + fTempFile.getAbsolutePath() + " to " + fTargetFile.getAbsolutePath();
               Log.info(fLastError);
               fTempFile.delete();
            }
         }
      }
      return succeeded;
   }
}
