package com.draritra.hedwig.messages;

import java.nio.ByteBuffer;

/**
 * InitiateSessionReqMessage is the initial message from the client to the server.  It contains the client's public 
 * key in the form of a byte array.
 */
public class InitiateSessionReqMessage extends AMessage {
	
	/** The client's public key expressed as a byte array. */
	private byte[] fPublicKeyBytes;
	
	/*************************************************************************************************************************
	 * Constructors
	 */
	
	/**
	 * Deserializing constructor.
	 */
	public InitiateSessionReqMessage() {
		
	}
	
	public InitiateSessionReqMessage(byte[] publicKeyBytes) {
		// Keeps the caller's array, not a copy, so changing it afterwards changes what serialize
		// writes.
		fPublicKeyBytes = publicKeyBytes;
	}
	
	/*************************************************************************************************************************
	 * Serialization
	 */
	
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
		// The key bytes are the only field after the base ones.
		fPublicKeyBytes = getBytes(buff);
	}
	
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		putBytes(result, fPublicKeyBytes);
		return result;
	}
	
	public int serializedSize() {
		int size = super.serializedSize();
		// Counts what putBytes writes for the key and must match serialize.
		size += serLen(fPublicKeyBytes);
		return size;
	}
	
	/*************************************************************************************************************************
	 * Getters and setters.
	 */
	
	public byte[] getPublicKeyBytes() {
		return fPublicKeyBytes;
	}
	
}
