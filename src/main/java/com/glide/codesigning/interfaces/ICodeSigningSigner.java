package com.glide.codesigning.interfaces;

import com.glide.codesigning.exception.KMFCodeSigningException;

import java.io.InputStream;

/**
 * Signs content.
 */
public interface ICodeSigningSigner {

    /**
     * @param data the content to sign, read to its end
     * @return the signature
     */
    byte[] sign(InputStream data) throws KMFCodeSigningException;
}
