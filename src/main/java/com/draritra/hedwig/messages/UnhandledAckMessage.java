package com.draritra.hedwig.messages;

import java.nio.ByteBuffer;

/**
 * UnhandledAckMessage.java indicates to the requester that this message wasn't handled due to its
 * being ill-formed.  In other words, we could figure out what the message was, but something about it made
 * it invalid.  Examples include members of the message pointing to null, invalid values, etc.
 */
public class UnhandledAckMessage extends AMessage {
	
	private String fClassName;
		
	/*************************************************************************************************************************
	 * Constructors
	 */
	
	/**
	 * Deserializing constructor.
	 */
	public UnhandledAckMessage() {
		
	}
	
	/**
	 * className is stored unchecked and may be whatever string the handler passes in.
	 */
	public UnhandledAckMessage(String className) {
		fClassName = className;
	}
	
	/*************************************************************************************************************************
	 * Serialization
	 */
	
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
		// Follows the base fields; serialize must write it in the same position.
		fClassName = getString(buff);
	}
	
	public ByteBuffer serialize() {
		ByteBuffer result = super.serialize();
		putString(result, fClassName);
		return result;
	}
	
	public int serializedSize() {
		int size = super.serializedSize();
		// Counts exactly what putString writes for fClassName; change both together if the field's
		// encoding changes.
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
