package com.glide.codesigning.interfaces;

import java.io.InputStream;

/**
 * Content to be signed or verified, together with its signature.
 */
public interface ICodeSigningMetadata {

    /**
     * @return the signed content, as a new stream on each call
     */
    InputStream getContent();

    /**
     * @return the signature, or null if the content is not signed
     */
    byte[] getSignature();

    /**
     * Attach a signature to the content.
     */
    void withSignature(byte[] signature);
}
