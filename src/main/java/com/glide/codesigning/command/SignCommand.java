/*
 * Signs in place: the metadata's content stream goes to the parameters' content signer, and the
 * returned bytes are attached to that same metadata object.
 */
package com.glide.codesigning.command;

import com.glide.codesigning.KMFCodeSigningServiceParameters;
import com.glide.codesigning.exception.KMFCodeSigningException;
import com.glide.codesigning.interfaces.CodeSigningCommand;
import com.glide.codesigning.interfaces.ICodeSigningMetadata;

/**
 * Signs the metadata's content with the signer and attaches the signature to the metadata.
 */
public class SignCommand implements CodeSigningCommand {

    private final KMFCodeSigningServiceParameters fParameters;

    public SignCommand(final KMFCodeSigningServiceParameters parameters) {
        fParameters = parameters;
    }

    @Override
    public void execute() throws KMFCodeSigningException {
        final ICodeSigningMetadata metadata = fParameters.getMetadata();
        // If the signer throws, withSignature is never called and the metadata's signature stays
        // unchanged.
        metadata.withSignature(fParameters.getContentSigner().sign(metadata.getContent()));
    }
}
