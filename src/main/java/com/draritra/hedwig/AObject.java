/*
 * Base class for objects that travel as byte buffers; every serialized form starts with the fully
 * qualified class name, followed by the fields a subclass appends. Subclasses override serialize,
 * deserialize and serializedSize, calling super first, and use the protected get/put/serLen
 * helpers, which share a length-prefixed layout. Strings and byte arrays are a 4-byte length (-1
 * for null) plus bytes, dates are 8 bytes (-1 for null), IPs are 4 bytes, and nested objects are a
 * 4-byte size (0 for null) plus their own form. instantiate reads the class-name header and builds
 * that class by reflection, so nested objects are rebuilt without the reader knowing their type.
 */
package com.draritra.hedwig;

import com.glide.util.ByteBufferUtil;
import com.glide.util.ClassUtil;
import com.glide.util.ICharsetConstants;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.hedwig.communications.SNCSerialize;
import com.draritra.hedwig.messages.UndefinedReqMessage;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;

public abstract class AObject implements SNCSerialize, ICharsetConstants
{
	private String fObjectClassName = getClass().getName();
	
	public static AObject instantiate(ByteBuffer serialized)
	{
		// The header is read into a throwaway object, then the buffer is rewound so the real
		// object deserializes from position 0, header included.
		HeadFakeObject hfo = new HeadFakeObject();
		hfo.deserialize(serialized);
		String className = hfo.getObjectClassName();
		serialized.rewind();
		AObject obj = ClassUtil.newInstance(className, AObject.class);
		if (obj == null) {
			// An unknown class name yields an UndefinedReqMessage carrying that name, so callers
			// never get null from instantiate.
			obj = new UndefinedReqMessage(className); 
		} else {
			obj.deserialize(serialized);
		}
		return obj;
	}
	
	public void deserialize(ByteBuffer buff)
	{
		ByteBufferUtil.flipper(buff);
		fObjectClassName = getString(buff);
	}
	
	public ByteBuffer serialize()
	{
		// The buffer is allocated at exactly serializedSize, and subclass fields are put after
		// this header, so an undercounted size makes a later put throw BufferOverflowException.
		ByteBuffer result = ByteBuffer.allocate(serializedSize());
		putString(result, fObjectClassName);
		return result;
	}
	
	public int serializedSize()
	{
		return serLen(fObjectClassName);
	}
	
	protected String getString(ByteBuffer buff)
	{
		int len = buff.getInt();
		// -1 marks null, while 0 is an empty string.
		if (len == -1)
			return null;
		// The length is checked against the bytes remaining before allocating, so a corrupt or
		// negative prefix throws BufferUnderflowException instead of allocating a huge array.
		checkLength(buff, len);
		byte[] bytes = new byte[len];
		buff.get(bytes);
		String result = null;
		try
		{
			result = new String(bytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			;
		}
		return result;
	}
	
	/** UTF-8 lengths are dynamically determined: first 4 bytes are the length */
	protected void putString(ByteBuffer buff, String str)
	{
		if (str == null)
		{
			buff.putInt(-1);
			return;
		}
		try
		{
			byte[] bytes = str.getBytes("UTF-8");
			buff.putInt(bytes.length);
			buff.put(bytes);
		}
		catch (UnsupportedEncodingException e)
		{
			;
		}
	}
	
	protected int serLen(String str)
	{
		try
		{
			// Matches putString: null costs 4 bytes and "ab" costs 4 + 2 = 6.
			return 4 + ( str == null ? 0 : str.getBytes("UTF-8").length );
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException("Supposedly impossible: platform does not support UTF-8 encoding");
		}
	}
	
	protected IPAddressV4 getIP(ByteBuffer buff)
	{
		byte[] bytes = new byte[4];
		buff.get(bytes);
		return new IPAddressV4(bytes);
	}
	
	protected void putIP(ByteBuffer buff, IPAddressV4 ip)
	{
		IPAddressV4 ourIP = ip;
		if (ourIP == null)
		{
			ourIP = IPAddressV4.getIPAddressV4Instance("0.0.0.0");
		}
		buff.put(ourIP.getAddressAsBytes());
	}
	
	protected int serLen(IPAddressV4 ip)
	{
		return 4; // Fixed length
	}
	
	protected AObject getObject(ByteBuffer buff)
	{
		// To use this function, the serialized object must itself implement a serialize method that includes the 
		// string name of the object's class rather just the object-specific fields. The new object is created via
		// reflection by the instantiate() method above.
		int objLen = buff.getInt();
		// Nested objects use 0 for null, unlike the -1 used for strings and byte arrays.
		if (objLen == 0)
			return null;
		checkLength(buff, objLen);
		byte[] objBytes = new byte[objLen];
		buff.get(objBytes);
		ByteBuffer objBuff = ByteBuffer.wrap(objBytes);
		ByteBufferUtil.flipper(objBuff);
		return instantiate(objBuff);
	}

	protected void putObject(ByteBuffer buff, AObject obj)
	{
		// See comments above
		if (obj == null)
		{
			buff.putInt(0);
			return;
		}
		// The size prefix is written before the body and must equal the number of bytes put next.
		buff.putInt(obj.serializedSize());
        ByteBuffer obuf = obj.serialize();
        ByteBufferUtil.flipper(obuf);

		buff.put(obuf);
	}
	
	protected int serLen(AObject obj)
	{
		// See comments above
		if (obj == null)
			return 4; // length prefix only...
		// The nested size already includes that object's own class-name header.
		return obj.serializedSize() + 4; // ...+ serialized size
	}
	
	protected Date getDate(ByteBuffer buff)
	{
		long time = buff.getLong();
		return (time == -1L ? null : new Date(time));
	}
	
	protected void putDate(ByteBuffer buff, Date date)
	{
		if (date == null)
		{
			buff.putLong(-1L);
			return;
		}
		buff.putLong(date.getTime());
	}
	
	protected int serLen(Date date)
	{
		return 8;
	}
	
	protected byte[] getBytes(ByteBuffer buff)
	{
		int len = buff.getInt();
		if (len == -1)
			return null;
		checkLength(buff, len);
		byte[] bytes = new byte[len];
		buff.get(bytes);
		return bytes;
	}
	
	protected void putBytes(ByteBuffer buff, byte[] bytes)
	{
		if (bytes == null)
		{
			buff.putInt(-1);
			return;
		}
		buff.putInt(bytes.length);
		buff.put(bytes);
	}
	
	protected int serLen(byte[] bytes)
	{
		return 4 + (bytes == null ? 0 : bytes.length);
	}
	
	private static void checkLength(ByteBuffer buff, int len)
	{
		// Lengths below zero are rejected here, since -1 is handled as null before this check.
		if (len < 0 || len > buff.remaining())
			throw new BufferUnderflowException();
	}
	
	private static class HeadFakeObject extends AObject // Reads only the class name header of a serialized object
	{
	}
	
	public String getObjectClassName()
	{
		return fObjectClassName;
	}
}
