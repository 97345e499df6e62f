/*
 * Runs one of three code-signing operations on metadata: sign, verify, or verify and re-sign. The
 * nested Builder collects a service type (VERIFY unless forService changes it), the metadata, a
 * signer, a verifier and signed metadata, and the constructor insists only on metadata. execute
 * then copies the pieces the chosen type needs into a KMFCodeSigningServiceParameters builder,
 * whose null checks run at that point, and hands the result to SignCommand, VerifyCommand or
 * ResignCommand. Missing inputs for an operation therefore fail when execute runs, not when build
 * runs.
 */
package com.glide.codesigning;

import com.glide.codesigning.command.ResignCommand;
import com.glide.codesigning.command.SignCommand;
import com.glide.codesigning.command.VerifyCommand;
import com.glide.codesigning.exception.KMFCodeSigningArgumentException;
import com.glide.codesigning.exception.KMFCodeSigningException;
import com.glide.codesigning.interfaces.CodeSigningCommand;
import com.glide.codesigning.interfaces.ICodeSigningMetadata;
import com.glide.codesigning.interfaces.ICodeSigningSigner;
import com.glide.codesigning.interfaces.ICodeSigningVerifier;

/**
 * Class to perform Sign, Verify and Verify and Re-Sign operations
 *
 */
public class KMFMetadataCodeSigningService implements CodeSigningCommand {

    /**
     * Selects the branch taken in execute; fields that branch does not use are held here but never
     * passed on.
     */
    private final KMFCodeSigningServiceType fServiceType;
    private final ICodeSigningMetadata fMetadata;
    private final ICodeSigningMetadata fSignedMetadata;
    private final ICodeSigningSigner fContentSigner;
    private final ICodeSigningVerifier fContentVerifier;

    /**
     * MetadataCodeSigningService constructor, used by the builder
     * @throws KMFCodeSigningException
     */
    public KMFMetadataCodeSigningService(final Builder builder) throws KMFCodeSigningException {

        // Metadata is the one field checked at construction, because every branch of execute
        // passes it to withContent, which rejects null.
        if( builder.fMetadata == null ) {
            throw new KMFCodeSigningException("Metadata cannot be null please call withContent() before");
        }

        fServiceType = builder.fServiceType;
        fMetadata = builder.fMetadata;
        fContentSigner = builder.fContentSigner;
        fContentVerifier = builder.fContentVerifier;
        fSignedMetadata = builder.fSignedMetadata;
    }

    /**
     * Public function executes the requested operation
     *
     * @throws KMFCodeSigningException
     */
    @Override
    public void execute() throws KMFCodeSigningException {
        // A new parameters builder is made on each call, so execute can run again and repeats the
        // same validation every time.
        final KMFCodeSigningServiceParameters.Builder builder = new KMFCodeSigningServiceParameters.Builder().withContent(fMetadata);

        switch (fServiceType) {
            case SIGN:
                // For SIGN the verifier and signed metadata are not passed on; a null signer
                // throws KMFCodeSigningArgumentException here.
                builder.usingCodeSigningSigner(fContentSigner);
                    sign(builder.build());
                break;
            case VERIFY:
                // For VERIFY only the verifier is added; if usingCodeSigningVerifier was never
                // called on the outer builder it is null and this line throws.
                builder.usingCodeSigningVerifier(fContentVerifier);
                verify(builder.build());
                break;
            case VERIFY_AND_RESIGN:
                // VERIFY_AND_RESIGN needs all four inputs: the signer and verifier must be
                // non-null, and the signed metadata must be non-null with a signature, or
                // withSignedContent throws before ResignCommand runs.
                builder.usingContentSignerVerifier(fContentSigner, fContentVerifier).withSignedContent(fSignedMetadata);
                    reSign(builder.build());
                break;
            // No current constant reaches this branch; it turns any further enum constant that
            // lacks a case into an exception.
            default:
                throw new KMFCodeSigningException("Unsupported KMF CodeSigning service type.");
        }
    }

    /**
     * Function for Re-sign
     *
     * @param serviceParameters
     * @throws KMFCodeSigningException
     */
    private void reSign(final KMFCodeSigningServiceParameters serviceParameters) throws KMFCodeSigningException {
        new ResignCommand(serviceParameters).execute();
    }

    /**
     * Function for Verification
     *
     * @param serviceParameters
     * @throws KMFCodeSigningException
     */
    private void verify(final KMFCodeSigningServiceParameters serviceParameters) throws KMFCodeSigningException {
        new VerifyCommand(serviceParameters).execute();
    }

    /**
     * Function for Signing
     *
     * @param serviceParameters
     * @throws KMFCodeSigningException
     */
    private void sign(final KMFCodeSigningServiceParameters serviceParameters) throws KMFCodeSigningException {
        new SignCommand(serviceParameters).execute();
    }

    /**
     * Builder for Metadata code signing
     *
     */
    public static class Builder {
        /**
         * Defaults to VERIFY, so a builder that never calls forService builds a verify-only
         * service.
         */
        private KMFCodeSigningServiceType fServiceType = KMFCodeSigningServiceType.VERIFY;
        private ICodeSigningMetadata fMetadata;
        private ICodeSigningSigner fContentSigner;
        private ICodeSigningVerifier fContentVerifier;
        private ICodeSigningMetadata fSignedMetadata;

        public Builder() {
        }

        public KMFMetadataCodeSigningService build() throws KMFCodeSigningException {
            return new KMFMetadataCodeSigningService(this);
        }

        public Builder forService(final KMFCodeSigningServiceType serviceType) {
            fServiceType = serviceType;
            return this;
        }

        /**
         * Unlike the other setters this accepts null; the null is caught when build calls the
         * constructor.
         */
        public Builder withContent(final ICodeSigningMetadata metadata) {
            fMetadata = metadata;
            return this;
        }

        public Builder usingCodeSigningSigner(final ICodeSigningSigner signer) throws KMFCodeSigningArgumentException {
            if( signer == null ) {
                throw new KMFCodeSigningArgumentException("Content Signer is null.", "signer");
            }

            fContentSigner = signer;
            return this;
        }

        /**
         * Demands an existing signature, so unsigned metadata is refused here rather than later in
         * withSignedContent during execute.
         */
        public Builder usingSignedMetadata(final ICodeSigningMetadata signedMetadata) throws KMFCodeSigningArgumentException {
            if( signedMetadata.getSignature() == null ) {
                throw new KMFCodeSigningArgumentException("Metadata is not signed", "signature");
            }

            fSignedMetadata = signedMetadata;
            return this;
        }

        public Builder usingCodeSigningVerifier(final ICodeSigningVerifier verifier) throws KMFCodeSigningArgumentException {
            if( verifier == null ) {
                throw new KMFCodeSigningArgumentException("Content Verifier cannot be null.", "verifier");
            }

            fContentVerifier = verifier;
            return this;
        }

        /**
         * The signer is checked first, then the verifier; a null signer throws before the verifier
         * is stored.
         */
        public Builder usingContentSignerVerifier(final ICodeSigningSigner signer, final ICodeSigningVerifier verifier) throws KMFCodeSigningArgumentException {
            usingCodeSigningSigner(signer).usingCodeSigningVerifier(verifier);
            return this;
        }
    }
}
