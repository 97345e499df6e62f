/*
 * Carries one int from server to client, written after the inherited secure-message fields.
 * serialize and deserialize must keep that int last, and serializedSize counts it as 4 bytes.
 */
package com.draritra.hedwig.test.app.common;

import com.draritra.hedwig.messages.ASecureMessage;

import java.nio.ByteBuffer;

public class TestAckMessage extends ASecureMessage {

	private int fNumber;
	
	public TestAckMessage() {
	}

	public TestAckMessage(int session) {
		fNumber = session;
	}

	@Override
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
		fNumber = buff.getInt();
	}

	@Override
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		result.putInt(fNumber);
		return result;
	}

	@Override
	public int serializedSize() {
		int size = super.serializedSize();
		size += 4;
		return size;
	}

	public int getNumber() {
		return fNumber;
	}
}
