/*
 * Checked exception built from a message, a cause, or both.
 */
package com.glide.kmf.commons.exceptions;

public class CryptoModuleException extends Exception {

    private static final long serialVersionUID = -6639419572701788988L;

    public CryptoModuleException(String errMsg) {
        super(errMsg);
    }

    /**
     * The message defaults to the cause's toString(), or null when the cause is null.
     */
    public CryptoModuleException(Throwable excp) {
        super(excp);
    }

    public CryptoModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
