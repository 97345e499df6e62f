package com.draritra.hedwig.messages;

import java.nio.ByteBuffer;

/**
 * InvalidSessionAckMessage.java is the reply message for an InvalidSessionReqMessage.  It gives 
 * the endpoints the new session number.
 */
public class InvalidSessionAckMessage extends AMessage {
		
	/** The new session number. */
	private int fSession;
	
	/*************************************************************************************************************************
	 * Constructors
	 */
	
	/**
	 * Deserializing constructor.
	 */
	public InvalidSessionAckMessage() {
		
	}
	
	public InvalidSessionAckMessage(int session) {
		fSession = session;
	}
	
	/*************************************************************************************************************************
	 * Serialization
	 */
	
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
		// This class extends AMessage, not ASecureMessage, so the session travels here in the body
		// rather than in a secure header.
		fSession = buff.getInt();
	}
	
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		result.putInt(fSession);
		return result;
	}
	
	public int serializedSize() {
		int size = super.serializedSize();
		// 4 bytes for the int written by serialize.
		size += 4;
		return size;
	}
	
	/*************************************************************************************************************************
	 * Getters and setters.
	 */
	
	public int getSession() {
		return fSession;
	}
	
}
