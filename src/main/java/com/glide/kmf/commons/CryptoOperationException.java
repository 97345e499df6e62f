/*
 * Checked exception for a failed crypto operation, carrying a message and optionally its
 * underlying cause.
 */
package com.glide.kmf.commons;

public class CryptoOperationException extends Exception {

  private static final long serialVersionUID = -2941198160626332268L;

  public CryptoOperationException(String message, Throwable cause) {
    super(message, cause);
  }

  public CryptoOperationException(String message) {
    super(message);
  }

}
