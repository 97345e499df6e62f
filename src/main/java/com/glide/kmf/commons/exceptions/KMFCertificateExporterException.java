/*
 * Checked exception holding a message, optionally wrapping the underlying cause so its stack trace
 * is kept.
 */
package com.glide.kmf.commons.exceptions;

public class KMFCertificateExporterException extends Exception {

    private static final long serialVersionUID = 1970008322444129353L;

    public KMFCertificateExporterException(String error) {
        super(error);
    }
    
    public KMFCertificateExporterException(String message, Throwable cause) {
        super(message, cause);
    }
}
