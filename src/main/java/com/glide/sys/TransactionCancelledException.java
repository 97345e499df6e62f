/*
 * Unchecked exception whose message always starts with "Transaction cancelled"; constructors are
 * package-private, so only code in com.glide.sys creates it.
 */
package com.glide.sys;

import com.glide.util.IConstants;

/**
 * Thrown when the current transaction is cancelled.
 */
public class TransactionCancelledException extends RuntimeException implements IConstants {

	private static final long serialVersionUID = 1L;

	TransactionCancelledException(String msg) {
		super("Transaction cancelled: " + msg);
	}

	TransactionCancelledException(Throwable cause) {
		super("Transaction cancelled due to exception " + cause.toString(), cause);
	}

	TransactionCancelledException(String msg, Throwable cause) {
		// A null message leaves just the prefix, with no trailing colon.
		super("Transaction cancelled" + (msg != null? ": " + msg : ""), cause);
	}

}
