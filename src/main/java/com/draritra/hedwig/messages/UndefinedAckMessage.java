package com.draritra.hedwig.messages;

import java.nio.ByteBuffer;

/**
 * UndefinedAckMessage.java indicates to the requester that this operation is not supported.  Various Hedwig subclasses implement
 * this depending on their requirements.
 */
public class UndefinedAckMessage extends AMessage {
	
	private String fClassName;
		
	/*************************************************************************************************************************
	 * Constructors
	 */
	
	/**
	 * Deserializing constructor.
	 */
	public UndefinedAckMessage() {
		
	}
	
	/**
	 * className is carried as a plain string; nothing here checks that it names a real class.
	 */
	public UndefinedAckMessage(String className) {
		fClassName = className;
	}
	
	/*************************************************************************************************************************
	 * Serialization
	 */
	
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
		// Read after the base fields, in the order serialize writes it.
		fClassName = getString(buff);
	}
	
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		putString(result, fClassName);
		return result;
	}
	
	public int serializedSize() {
		int size = super.serializedSize();
		// Counts the bytes putString writes and must stay equal to what serialize adds.
		size += serLen(fClassName);
		return size;
	}
	
	/*************************************************************************************************************************
	 * Getters and setters.
	 */
	
	public String getClassName() {
		return fClassName;
	}
	
}
