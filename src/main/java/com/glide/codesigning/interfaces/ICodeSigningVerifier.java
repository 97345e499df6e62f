package com.glide.codesigning.interfaces;

import com.glide.codesigning.exception.KMFCodeSigningException;

import java.io.InputStream;

/**
 * Verifies signatures over content. A signature that does not match ends in an exception.
 */
public interface ICodeSigningVerifier {

    boolean verify(byte[] signature, byte[] data) throws KMFCodeSigningException;

    boolean verify(byte[] signature, InputStream data) throws KMFCodeSigningException;
}
