package com.draritra.edgeencryption.escaping;

/**
 * How the content of an edge-encrypted value is to be escaped once decrypted.
 */
public enum ContentEscapeType {
	QUERY
}
