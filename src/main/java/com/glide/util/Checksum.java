package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.Adler32;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/*
 * 
 * Generate an Adler-32 or MD5 checksum for a string
 * 
 * 
 */
@GlideScriptable(name = "GlideChecksum")
public class Checksum {

	private String fData = null;

	@GlideScriptable
	public Checksum(final String data) {
		fData = data;
	}

	public Checksum() {
		
	}
	

	/**
	 * static version of get() so that the property can be used as if it were a
	 * method
	 */
	public static String jsFunction_get(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		final Checksum us = (Checksum) thisObj;
		return us.get();
	}

	/*
	 * Generate an Adler-32 checksum for the passed data
	 * 
	 * @return string - representing the checksum
	 */
	@GlideScriptable
	public String get() {
		final Adler32 cksum = new Adler32();

		cksum.update(this.getDataBytes(), 0, this.getDataLength());

		return new Long(cksum.getValue()).toString();
	}

	/**
	 * static version of getMD5() so that the property can be used as if it were a
	 * method
	 */
	public static String jsFunction_getMD5(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		final Checksum us = (Checksum) thisObj;
		return us.getMD5();
	}

	/*
	 * Generate an MD5 checksum for the passed data
	 */
	@GlideScriptable
	public String getMD5() {
		try {

			final MessageDigest complete = MessageDigest.getInstance("MD5");

			complete.update(this.getDataBytes(), 0, this.getDataLength());

			final byte[] ba = complete.digest();

			return StringUtil.toHexString(ba);
		} catch (Exception e) {
			Log.error(e);
			return null;
		}
	}

	/*
	 * Return the bytes of the test data (via fData)
	 * 
	 * @return byte[] - bytes of the passed string
	 */
	public byte[] getDataBytes() {
		return fData.getBytes();
	}

	/*
	 * Return length of test data (via fData)
	 * 
	 * @return int - length of the passed string's bytes
	 */
	public int getDataLength() {
		return getDataBytes().length;
	}

	/**
	 * Calculate an MD5 checksum on the contents of the given input stream
	 * 
	 * @param fis Input stream to checksum, closed by this method
	 * @return The MD5 checksum
	 */
	public static String calculateMD5CheckSum(final InputStream fis) {
		byte[] ba = null;
		try {
			final byte[] buffer = new byte[1024];

			final MessageDigest complete = MessageDigest.getInstance("MD5");

			int numRead;

			do {
				numRead = fis.read(buffer);

				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			ba = complete.digest();
		} catch (Exception e) {
			Log.error(e);
			return null;
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
				// not closable
			}
		}

		return StringUtil.toHexString(ba);
	}

	/**
	 * Calculate an MD5 checksum on the contents of the given file
	 * 
	 * @return The MD5 checksum
	 */
	public static String calculateMD5CheckSum(final File f) {
		try {
			return calculateMD5CheckSum(new FileInputStream(f));
		} catch (Exception e) {
			Log.error(e);
			return null;
		}
	}

	/**
	 * Calculate an MD5 checksum on the contents of the filename provided
	 * 
	 * @param absolutePath the full path and filename to checksum
	 * @return The MD5 checksum
	 */
	public static String calculateMD5CheckSum(
			final String absolutePath) {
		final File f = new File(absolutePath);
		if (f.exists() && f.canRead()) {
			return calculateMD5CheckSum(f);
		} else {
			throw new IllegalArgumentException(
					"Illegal checksum file: " + absolutePath);
		}
	}
}
