/*
 * Unchecked exception with no extra state; only its type distinguishes it.
 */
package com.glide.sys;

public class TransactionCancelledLoopException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
