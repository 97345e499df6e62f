/*
 * Wraps another HttpClient RequestEntity so that its body is written through a gzip stream.
 * Repeatability and content type are passed through unchanged.
 */
package com.glide.communications;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

public class GzipDelegatingRequestEntity implements RequestEntity {

	private RequestEntity fDelegate;

	public GzipDelegatingRequestEntity(RequestEntity delegate) {
		this.fDelegate = delegate;
	}

	public void writeRequest(OutputStream out) throws IOException {
		final GZIPOutputStream gzOut = new GZIPOutputStream(out, 65536);
		// Closing the gzip stream writes the gzip trailer, and it also closes out.
		try (gzOut) {
			fDelegate.writeRequest(gzOut);
		}
	}

	public boolean isRepeatable() {
		return fDelegate.isRepeatable();
	}

	public long getContentLength() {
		long contentLength = fDelegate.getContentLength();
		// A known length becomes -1 because the compressed size is not known in advance. A
		// negative delegate length passes through unchanged.
		if (contentLength >= 0) {
			contentLength = -1; // we don't know content length
		}
		return contentLength;
	}

	public String getContentType() {
		return fDelegate.getContentType();
	}

}
