/*
 * Gzip-compresses strings, byte arrays and serialized objects and reverses each. Every write path
 * funnels into compress(byte[]) and every read path into expandStream. Strings travel as UTF-8 and
 * objects through Java serialization, so compress(String) pairs with expandToString and
 * compress(Object) with expandToObject. Failures are logged rather than thrown, and most entry
 * points then return null.
 */
package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@GlideScriptable(name = "GlideCompressionUtil")
public class CompressionUtil implements IConstants, ICharsetConstants
{
	private static final String DECOMPRESSION_FAILED = "Failed to decompress content";

	/**
	 * Overload choice follows the static type: a String reference takes this UTF-8 path, while the
	 * same value held as an Object is serialized by compress(Object) and must be read back with
	 * expandToObject.
	 */
	@GlideScriptable
	public static byte [] compress(String str)
	{
		try
		{
			byte [] bytes = str.getBytes("UTF-8");
			return compress(bytes);
		}
		catch (Exception e)
		{
			Log.error(e);
			return null;
		}
	}

	public static byte [] compress(byte [] uncompressedData)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// Closing the gzip stream finishes the deflater and writes the gzip trailer, which
			// must happen before toByteArray reads the buffer.
			try (GZIPOutputStream gos = new GZIPOutputStream(baos)) 
			{
				gos.write(uncompressedData);
			}
		}
		catch (IOException ioe)
		{
			// On an IOException the error is logged and whatever bytes reached the buffer are
			// still returned, not null.
			Log.error(ioe);
		}

		return baos.toByteArray();
	}

	public static byte [] expand(byte [] compressedData)
	{
		ByteArrayInputStream is = new ByteArrayInputStream(compressedData);
		return expandStream(is);
	}

	public static byte [] expandStream(InputStream inStream)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			try (GZIPInputStream gis = new GZIPInputStream(inStream))
			{
				BufferedInputStream bis = new BufferedInputStream(gis);
				byte[] data = new byte[1024];
				int len = 0;
				// read returns -1 at the end of the gzip data, and each chunk of up to 1024 bytes
				// is appended as it is read.
				while ((len = bis.read(data, 0, data.length)) >= 0)
				{
					baos.write(data, 0, len);
				}
				return baos.toByteArray();
			}
		}
		catch (Exception ioe)
		{
			Log.error(ioe);
			return null;
		}
	}

	/**
	 * Expand the binary array and return a string.
	 * 
	 * @param compressedData
	 *            Compressed byte data.
	 * @return Uncompressed string, or null if decompression failed.
	 */
	@GlideScriptable
	public static String expandToString(byte [] compressedData)
	{
		compressedData = expand(compressedData);
		if (compressedData == null)
		{
			Log.error(DECOMPRESSION_FAILED);
			return null;
		}

		String returnMe = null;
		try
		{
			returnMe = new String(compressedData, "UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			// Ignore, should never get.
		}

		return returnMe;
	}

	/**
	 * Compress the provided object.
	 * 
	 * @param obj Object (non null)
	 * @return Compressed data array.
	 */
	public static byte [] compress(Object obj)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.close();
		}
		catch (IOException ioe)
		{
			Log.error(ioe);
			return null;
		}
		// Only reached after oos.close() has flushed the serialization stream into baos.
		byte [] rawBytes = baos.toByteArray();
		return compress(rawBytes);
	}

	public static Object expandToObject(byte [] compressedObject)
	{
		compressedObject = expand(compressedObject);
		if (compressedObject == null)
		{
			Log.error(DECOMPRESSION_FAILED);
			return null;
		}
		Object returnObj = null;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(compressedObject);
			ObjectInputStream ois = new ObjectInputStream(bais);
			returnObj = ois.readObject();
		}
		catch (ClassNotFoundException cnfe)
		{
			Log.error(cnfe);
		}
		catch (IOException ioe)
		{
			Log.error(ioe);
		}
		return returnObj;
	}

}
