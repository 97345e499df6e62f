package com.draritra.hedwig.messages;

import java.nio.ByteBuffer;

/**
 * SecureEchoReqMessage sends a block of text to the server. The server then echos the text using a SecureEchoAckMessage.  This 
 * message is an encrypted version of the EchoReqMessage, though in all other respects it is identical.
 */
public class SecureEchoReqMessage extends ASecureMessage {
	
	/**
	 * On the wire this differs from EchoReqMessage only by the session and message number from
	 * ASecureMessage.
	 */
	private String fMsg;
	
	/*************************************************************************************************************************
	 * Constructors
	 */
	
	/**
	 * Deserializing constructor.
	 */
	public SecureEchoReqMessage() {
		
	}
	
	public SecureEchoReqMessage(String msg) {
		fMsg = msg;
	}
	
	/*************************************************************************************************************************
	 * Serialization
	 */
	
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
		// Read after the session and message number, as serialize writes it.
		fMsg = getString(buff);
	}
	
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		putString(result, fMsg);
		return result;
	}
	
	public int serializedSize() {
		int size = super.serializedSize();
		// Must count exactly what putString writes for fMsg.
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
