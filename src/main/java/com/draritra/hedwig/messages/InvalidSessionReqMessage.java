package com.draritra.hedwig.messages;

import java.nio.ByteBuffer;

/**
 * InvalidSessionReqMessage.java is sent from either the server or the client to the other to indicate
 * that the session number used on a message was invalid.  The argument is the bad session number that
 * was used.
 */
public class InvalidSessionReqMessage extends AMessage {
		
	/** The bad session that was used. */
	private int fInvalidSession;
	
	/*************************************************************************************************************************
	 * Constructors
	 */
	
	/**
	 * Deserializing constructor.
	 */
	public InvalidSessionReqMessage() {
		
	}
	
	/**
	 * session is the rejected number being reported, not a replacement.
	 */
	public InvalidSessionReqMessage(int session) {
		fInvalidSession = session;
	}
	
	/*************************************************************************************************************************
	 * Serialization
	 */
	
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
		// This class extends AMessage rather than ASecureMessage, so no session or message number
		// precedes this int.
		fInvalidSession = buff.getInt();
	}
	
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		result.putInt(fInvalidSession);
		return result;
	}
	
	public int serializedSize() {
		int size = super.serializedSize();
		// 4 bytes for fInvalidSession, matching the putInt in serialize.
		size += 4;
		return size;
	}
	
	/*************************************************************************************************************************
	 * Getters and setters.
	 */
	
	public int getInvalidSession() {
		return fInvalidSession;
	}
	
}
