/*
 * Raised when a symbol path cannot receive a share of a composite source; the message quotes both
 * paths as passed.
 */
package com.glide.transform.transformer.exceptions;

public class InvalidCompositePathException extends TransformerException {
	private static final long serialVersionUID = 1L;

	public InvalidCompositePathException(String symboldPath, String sourcePath) {
		super("Specified symbol '"+symboldPath+"' is invalid as a composite path to receive a part distributiuon from the "
				+ "supplied composite source '"+sourcePath+"'");
	}
}
