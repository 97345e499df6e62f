package com.draritra.hedwig.messages;

import java.nio.ByteBuffer;

/**
 * UndefinedReqMessage is sent from an endpoint and indicates that the receiver of this message 
 * does not support the attempted operation.  In this regard, it is like an HTTP 405 error code.
 */
public class UndefinedReqMessage extends AMessage {
	
	private String fClassName;
		
	/*************************************************************************************************************************
	 * Constructors
	 */
	
	/**
	 * Deserializing constructor.
	 */
	public UndefinedReqMessage() {
		
	}
	
	/**
	 * className is kept as given; nothing here checks it against a real class.
	 */
	public UndefinedReqMessage(String className) {
		fClassName = className;
	}
	
	/*************************************************************************************************************************
	 * Serialization
	 */
	
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
		// The only field after the base ones, read in the same order serialize writes it.
		fClassName = getString(buff);
	}
	
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		putString(result, fClassName);
		return result;
	}
	
	public int serializedSize() {
		int size = super.serializedSize();
		// Must equal the bytes putString adds for fClassName, or size and payload disagree.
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
