package com.draritra.hedwig.messages;

import java.nio.ByteBuffer;

/**
 * ASecureMessage.java is the abstract ancestor for secure messages.
 */
public abstract class ASecureMessage extends AMessage {
			
	/** The session number. */
	protected int fSession;
	
	/** The message number. */
	protected long fMsgNum;
	
	/*************************************************************************************************************************
	 * Serialization
	 */
	
	public void deserialize(ByteBuffer buff) {
		// The session and message number follow the base fields, and subclass fields follow them.
		super.deserialize(buff);
		fSession = buff.getInt();
		fMsgNum = buff.getLong();
	}
	
	public ByteBuffer serialize() {
		// The write order must mirror deserialize, or every later field is read from the wrong
		// offset.
		ByteBuffer result = super.serialize();
		result.putInt(fSession);
		result.putLong(fMsgNum);
		return result;
	}
	
	public int serializedSize() {
		int size = super.serializedSize();
		
		// Session number - 4 bytes
		size += 4;
		
		// Message number - 8 bytes
		size += 8;
		
		return size;
	}
	
	public void setMsgNum(long msgNum) {
		fMsgNum = msgNum;
	}
	
	public void setSession(int session) {
		fSession = session;
	}
	
	public long getMsgNum() {
		return fMsgNum;
	}
	
	public int getSession() {
		return fSession;
	}
	
}
