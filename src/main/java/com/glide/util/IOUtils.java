package com.glide.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

	/**
	 * Closes c (which may be null), ignoring any IOException.
	 */
	public static void closeQuietly(Closeable c) {
		org.apache.commons.io.IOUtils.closeQuietly(c);
	}

	public static byte[] toByteArray(InputStream in) throws IOException {
		return org.apache.commons.io.IOUtils.toByteArray(in);
	}
}
