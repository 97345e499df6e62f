/*
 * Carries one string, written after whatever the superclass writes and read back in that same
 * order. serializedSize adds the string's serialized length to the superclass size, so it matches
 * what serialize appends.
 */
package com.draritra.hedwig.messages;

import java.nio.ByteBuffer;

/**
 * EchoAckMessage.java is the reply message for the EchoReqMessage.
 */
public class EchoAckMessage extends AMessage {
		
	/** The echo'd message from the corresponding EchoReqMessage. */
	private String fMsg;
	
	/*************************************************************************************************************************
	 * Constructors
	 */
	
	/**
	 * Deserializing constructor.
	 */
	public EchoAckMessage() {
		
	}
	
	public EchoAckMessage(String msg) {
		fMsg = msg;
	}
	
	/*************************************************************************************************************************
	 * Serialization
	 */
	
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
		// Must run after super.deserialize so the buffer position is already past the inherited
		// fields, mirroring the write order in serialize.
		fMsg = getString(buff);
	}
	
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		putString(result, fMsg);
		return result;
	}
	
	public int serializedSize() {
		int size = super.serializedSize();
		size += serLen(fMsg);
		return size;
	}
	
	/*************************************************************************************************************************
	 * Getters and setters.
	 */
	
	public String getMsg() {
		return fMsg;
	}
	
}
