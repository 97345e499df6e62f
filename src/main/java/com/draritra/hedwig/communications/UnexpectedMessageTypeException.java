/*
 * Checked exception thrown when a message has a type the caller did not expect, as in
 * ClientConnection.sendAndReceive; it adds only Exception's four constructors.
 */
package com.draritra.hedwig.communications;

public class UnexpectedMessageTypeException extends Exception {
	
	private static final long serialVersionUID = 23723986293423l;

	public UnexpectedMessageTypeException() { super(); }
	public UnexpectedMessageTypeException( String message, Throwable cause ) { super( message, cause ); }
	public UnexpectedMessageTypeException( String message ) { super( message ); }
	public UnexpectedMessageTypeException( Throwable cause ) { super( cause ); }

}
