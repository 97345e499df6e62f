package com.draritra.hedwig.communications;

import java.nio.ByteBuffer;

public interface SNCSerialize {
	
	public ByteBuffer serialize();

	/**
	 * Returns the number of bytes that will be produced by 'serialize'
	 */
	public int serializedSize();
	
	/**
	 * Reads all of the members from the input ByteBuffer. after this
	 * call is complete, the position of the input buffer will be one
	 * byte past the last byte read. The object that was serialized
	 * by 'serialize' called on another object of the same type would
	 * then be recreated by reading all of the fields of this object.
	 * @param buff
	 */
	public void deserialize( ByteBuffer buff );
	
}
