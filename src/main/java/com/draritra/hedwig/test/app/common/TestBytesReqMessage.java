/*
 * Carries a byte array from client to server after the inherited secure-message fields. The array
 * is written with putBytes, read with getBytes and sized with serLen, so these three calls must
 * change together.
 */
package com.draritra.hedwig.test.app.common;

import com.draritra.hedwig.messages.ASecureMessage;

import java.nio.ByteBuffer;

public class TestBytesReqMessage extends ASecureMessage {

	private byte[] fBytes;

	public TestBytesReqMessage() {
		
	}

	public TestBytesReqMessage(byte[] bytes) {
		fBytes = bytes;
	}

	@Override
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
		fBytes = getBytes(buff);
	}

	@Override
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		putBytes(result, fBytes);
		return result;
	}

	@Override
	public int serializedSize() {
		int size = super.serializedSize();
		size += serLen(fBytes);
		return size;
	}

	public byte[] getBytes() {
		return fBytes;
	}
}
