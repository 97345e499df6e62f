package com.glide.kmf.commons;

/**
 * Exception thrown to indicate the cert validation encountered an issue
 */
public class CertificateValidationException extends Exception
{
    private static final long serialVersionUID = 25675794150477484L;

    public CertificateValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CertificateValidationException(String message) {
        super(message);
    }
}
