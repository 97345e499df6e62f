package com.draritra.hedwig.messages;

import com.draritra.hedwig.AObject;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AMessage.java is the abstract ancestor for message subclasses.
 */
public abstract class AMessage extends AObject {
	
	/**
	 * Captures the text after the last dot, so "com.draritra.hedwig.messages.EchoReqMessage" yields
	 * "EchoReqMessage".
	 */
	protected static final Pattern CLASS_NAME_EXTRACTOR = Pattern.compile("^.*\\.([^\\.]*)$");

	/*************************************************************************************************************************
	 * Serialization
	 */
	
	public void deserialize(ByteBuffer buff) {
		super.deserialize(buff);
	}
	
	public ByteBuffer serialize() {
		return super.serialize();
	}
	
	public int serializedSize() {
		return super.serializedSize();
	}
	
	public String toString() {
		Matcher mat = CLASS_NAME_EXTRACTOR.matcher(getClass().getName());
		// A class name with no dot does not match and gives an empty string.
		return mat.matches() ? mat.group(1) : "";
	}
	
}
