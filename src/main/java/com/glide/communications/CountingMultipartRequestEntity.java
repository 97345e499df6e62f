/*
 * Wraps a multipart entity so the bytes it writes pass through a counting stream, while length,
 * type and repeatability come from the wrapped entity. Each writeRequest call starts a fresh
 * stream and total, and each write adds its length and hands the running total to the monitor.
 */
package com.glide.communications;

import com.glide.io.StreamMonitor;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;

/**
 * A multipart request entity that reports the bytes written so far to a StreamMonitor.
 */
public class CountingMultipartRequestEntity implements RequestEntity {

	private final MultipartRequestEntity fEntity;
	private final StreamMonitor fMonitor;

	public CountingMultipartRequestEntity(MultipartRequestEntity entity, StreamMonitor monitor) {
		fEntity = entity;
		fMonitor = monitor;
	}

	@Override
	public boolean isRepeatable() {
		return fEntity.isRepeatable();
	}

	@Override
	public void writeRequest(OutputStream out) throws IOException {
		fEntity.writeRequest(new CountingOutputStream(out));
	}

	@Override
	public long getContentLength() {
		return fEntity.getContentLength();
	}

	@Override
	public String getContentType() {
		return fEntity.getContentType();
	}

	private class CountingOutputStream extends FilterOutputStream {

		private long fCount;
		/**
		 * False when there is no monitor, and turned off for good once notifying throws
		 * NullPointerException, so later writes only count.
		 */
		private boolean fNotify = fMonitor != null;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count(1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			count(len);
		}

		private void count(int len) {
			// The total grows over the whole request; for example, writes of 100 then 50 bytes
			// report 100 then 150.
			fCount += len;
			if (!fNotify)
				return;

			try {
				fMonitor.notifyProgressListener(fCount);
			} catch (NullPointerException e) {
				// the monitor has no listener (none was set on the uploader)
				fNotify = false;
			}
		}
	}
}
