/*
 * Checked exception that carries only a message.
 */
package com.glide.communications;

public class RemoteGlideRecordException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemoteGlideRecordException(String msg) {
		super(msg);
	}
}
