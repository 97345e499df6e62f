/*
 * Carries one string from client to server after the inherited secure-message fields. It is
 * written with putString, read with getString and sized with serLen, so all three must change
 * together. The no-argument constructor leaves the string null until deserialize fills it.
 */
package com.draritra.hedwig.test.app.common;

import com.draritra.hedwig.messages.ASecureMessage;

import java.nio.ByteBuffer;

public class TestStringReqMessage extends ASecureMessage {

	private String fString;
	
	public TestStringReqMessage() {
		
	}

	public TestStringReqMessage(String className) {
		fString = className;
	}

	@Override
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
		fString = getString(buff);
	}

	@Override
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		putString(result, fString);
		return result;
	}

	@Override
	public int serializedSize() {
		int size = super.serializedSize();
		size += serLen(fString);
		return size;
	}

	public String getString() {
		return fString;
	}
}
