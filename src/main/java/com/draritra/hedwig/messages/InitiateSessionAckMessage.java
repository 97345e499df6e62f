package com.draritra.hedwig.messages;

import java.nio.ByteBuffer;

/**
 * InitiateSessionAckMessage is the reply to an InitiateSessionReqMessage.  It contains the byte array representation of the 
 * server's public key.
 */
public class InitiateSessionAckMessage extends AMessage {
	
	/** The byte array representation of the server's public key. */
	private byte[] fPublicKeyBytes;
	
	/** The new session number. */
	private int fNewSession;
	
	/*************************************************************************************************************************
	 * Constructors
	 */
	
	/**
	 * Deserializing constructor.
	 */
	public InitiateSessionAckMessage() {
		
	}
	
	public InitiateSessionAckMessage(byte[] publicKeyBytes, int session) {
		// Stores the caller's array itself, not a copy, so later changes to it alter what
		// serialize writes.
		fPublicKeyBytes = publicKeyBytes;
		fNewSession = session;
	}
	
	/*************************************************************************************************************************
	 * Serialization
	 */
	
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
		// The key bytes come before the 4-byte session number, and serialize writes them in the
		// same order; reordering either side misaligns the int.
		fPublicKeyBytes = getBytes(buff);
		fNewSession = buff.getInt();
	}
	
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		putBytes(result, fPublicKeyBytes);
		result.putInt(fNewSession);
		return result;
	}
	
	public int serializedSize() {
		int size = super.serializedSize();
		size += serLen(fPublicKeyBytes);
		// 4 bytes for the int fNewSession.
		size += 4;
		return size;
	}
	
	/*************************************************************************************************************************
	 * Getters and setters.
	 */
	
	public byte[] getPublicKeyBytes() {
		return fPublicKeyBytes;
	}
	
	public int getNewSession() {
		return fNewSession;
	}
	
}
