package com.draritra.hedwig.messages;

import java.nio.ByteBuffer;

/**
 * EchoReqMessage.java is a test message that does nothing but send fMsg to the server, which simply
 * echos it back to the client (who issued the request) using an EchoAckMessage.
 */
public class EchoReqMessage extends AMessage {
	
	/**
	 * The text the server is expected to return in an EchoAckMessage.
	 */
	private String fMsg;
	
	/*************************************************************************************************************************
	 * Constructors
	 */
	
	/**
	 * Deserializing constructor.
	 */
	public EchoReqMessage() {
		
	}
	
	public EchoReqMessage(String msg) {
		fMsg = msg;
	}
	
	/*************************************************************************************************************************
	 * Serialization
	 */
	
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
		// Read after the base fields, matching the order serialize writes them.
		fMsg = getString(buff);
	}
	
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		putString(result, fMsg);
		return result;
	}
	
	public int serializedSize() {
		int size = super.serializedSize();
		// Counts the bytes putString writes for fMsg; keep the two in step when this field
		// changes.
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
