/*
 * Immutable bundle of the metadata, the signed metadata, a signer and a verifier.
 * KMFMetadataCodeSigningService.execute assembles it and hands it to SignCommand, VerifyCommand or
 * ResignCommand. Values enter only through the nested Builder, whose setters reject null and
 * return the builder so calls chain. build copies whatever was set, so any slot that was never set
 * stays null.
 */
package com.glide.codesigning;

import com.glide.codesigning.exception.KMFCodeSigningArgumentException;
import com.glide.codesigning.exception.KMFCodeSigningException;
import com.glide.codesigning.interfaces.ICodeSigningMetadata;
import com.glide.codesigning.interfaces.ICodeSigningSigner;
import com.glide.codesigning.interfaces.ICodeSigningVerifier;

public class KMFCodeSigningServiceParameters {

    private final ICodeSigningMetadata fMetadata;
    private final ICodeSigningMetadata fSignedMetadata;
    private final ICodeSigningSigner fContentSigner;
    private final ICodeSigningVerifier fIContentVerifier;

    /**
     * Private, so Builder.build is the only way to create one; the builder's fContentVerifier slot
     * lands in fIContentVerifier.
     */
    private KMFCodeSigningServiceParameters(final Builder builder) {
        fMetadata = builder.fMetadata;
        fSignedMetadata = builder.fSignedMetadata;
        fContentSigner = builder.fContentSigner;
        fIContentVerifier = builder.fContentVerifier;
    }

    public ICodeSigningMetadata getMetadata() {
        return fMetadata;
    }

    public ICodeSigningSigner getContentSigner() {
        return fContentSigner;
    }

    public ICodeSigningVerifier getIContentVerifier() {
        return fIContentVerifier;
    }

    public ICodeSigningMetadata getSignedMetadata() { return fSignedMetadata; }

    public static class Builder {
        private ICodeSigningMetadata fMetadata;
        private ICodeSigningMetadata fSignedMetadata;
        private ICodeSigningSigner fContentSigner;
        private ICodeSigningVerifier fContentVerifier;

        /**
         * No completeness check happens here: a builder given only withContent yields parameters
         * with a null signer, verifier and signed metadata, so callers choose the setters their
         * operation needs.
         */
        public KMFCodeSigningServiceParameters build()  {
            return new KMFCodeSigningServiceParameters(this);
        }

        public Builder usingCodeSigningSigner(final ICodeSigningSigner signer) throws KMFCodeSigningArgumentException {
            if( signer == null ) {
                throw new KMFCodeSigningArgumentException("Content Signer is null.", "signer");
            }

            fContentSigner = signer;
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
         * The signer is validated and stored first, so a null signer throws before the verifier is
         * looked at and leaves the verifier slot unchanged.
         */
        public Builder usingContentSignerVerifier(final ICodeSigningSigner signer, final ICodeSigningVerifier verifier) throws KMFCodeSigningArgumentException {
            usingCodeSigningSigner(signer).usingCodeSigningVerifier(verifier);
            return this;
        }

        public Builder withContent(final ICodeSigningMetadata metadata) throws KMFCodeSigningArgumentException {
            if( metadata == null ) {
                throw new KMFCodeSigningArgumentException("Metadata cannot be null", "metadata");
            }

            fMetadata = metadata;
            return this;
        }

        /**
         * Besides rejecting null with an argument exception, this requires getSignature() to be
         * non-null; that second check throws the broader KMFCodeSigningException, which is why
         * this method declares it.
         */
        public Builder withSignedContent(final ICodeSigningMetadata signedMetadata) throws KMFCodeSigningException {
            if( signedMetadata == null ) {
                throw new KMFCodeSigningArgumentException("Signed metadata cannot be null", "signedMetadata");
            }

            if( signedMetadata.getSignature() == null ) {
                throw new KMFCodeSigningException("Signed content must have signature call withSignature()");
            }

            fSignedMetadata = signedMetadata;
            return this;
        }

    }
}
