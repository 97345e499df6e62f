package com.draritra.hedwig.messages;

import java.nio.ByteBuffer;

/**
 * SecureEchoAckMessage is the reply for a SecureEchoReqMessage.  It echo's the echoed string and
 * returns it.
 */
public class SecureEchoAckMessage extends ASecureMessage {
		
	/** The echo'd string. */
	private String fMsg;
	
	/*************************************************************************************************************************
	 * Constructors
	 */
	
	/**
	 * Deserializing constructor.
	 */
	public SecureEchoAckMessage() {
		
	}
	
	public SecureEchoAckMessage(String msg) {
		fMsg = msg;
	}
	
	/*************************************************************************************************************************
	 * Serialization
	 */
	
	public void deserialize(ByteBuffer buff) {
		// The base fields, session and message number are read by super before the echoed string.
		super.deserialize(buff);
		fMsg = getString(buff);
	}
	
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		putString(result, fMsg);
		return result;
	}
	
	public int serializedSize() {
		int size = super.serializedSize();
		// Adds the string's length to the 12 bytes counted by ASecureMessage; keep in step with
		// serialize.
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
