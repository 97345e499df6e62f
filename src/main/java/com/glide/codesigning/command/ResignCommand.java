/*
 * Verifies and then re-signs one parameters object. The signature of the signed metadata is
 * checked against its content, and SignCommand then signs the metadata that getMetadata returns.
 */
package com.glide.codesigning.command;

import com.glide.codesigning.KMFCodeSigningServiceParameters;
import com.glide.codesigning.exception.KMFCodeSigningException;
import com.glide.codesigning.interfaces.CodeSigningCommand;
import com.glide.codesigning.interfaces.ICodeSigningMetadata;

/**
 * Verifies the signed metadata, then signs the metadata with the signer (e.g. after a key change).
 */
public class ResignCommand implements CodeSigningCommand {

    private final KMFCodeSigningServiceParameters fParameters;

    public ResignCommand(final KMFCodeSigningServiceParameters parameters) {
        fParameters = parameters;
    }

    @Override
    public void execute() throws KMFCodeSigningException {
        final ICodeSigningMetadata signed = fParameters.getSignedMetadata();
        // An exception from the verifier propagates here and stops the re-sign before SignCommand
        // runs.
        fParameters.getIContentVerifier().verify(signed.getSignature(), signed.getContent());
        new SignCommand(fParameters).execute();
    }
}
