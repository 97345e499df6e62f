/*
 * Checks the signature already attached to the parameters' metadata against its content, using the
 * parameters' verifier; nothing is changed or returned.
 */
package com.glide.codesigning.command;

import com.glide.codesigning.KMFCodeSigningServiceParameters;
import com.glide.codesigning.exception.KMFCodeSigningException;
import com.glide.codesigning.interfaces.CodeSigningCommand;
import com.glide.codesigning.interfaces.ICodeSigningMetadata;

/**
 * Verifies the metadata's signature over its content; a mismatch ends in an exception from the
 * verifier.
 */
public class VerifyCommand implements CodeSigningCommand {

    private final KMFCodeSigningServiceParameters fParameters;

    public VerifyCommand(final KMFCodeSigningServiceParameters parameters) {
        fParameters = parameters;
    }

    @Override
    public void execute() throws KMFCodeSigningException {
        final ICodeSigningMetadata metadata = fParameters.getMetadata();
        // The verifier's boolean result is dropped, so failure shows only as a thrown
        // KMFCodeSigningException; a null signature goes to the verifier as it is.
        fParameters.getIContentVerifier().verify(metadata.getSignature(), metadata.getContent());
    }
}
