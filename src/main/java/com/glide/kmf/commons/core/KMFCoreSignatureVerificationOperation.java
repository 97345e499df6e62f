package com.glide.kmf.commons.core;

import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.transformer.KMFSignatureTransformer;
import com.glide.kmf.commons.util.transform.KMFTransformerInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This class provides methods to verify signature.
 */
public class KMFCoreSignatureVerificationOperation {
    /**
     * Size of the read buffer used to drain each jar entry in verifyJar.
     */
    private static final int BUFSIZE = 8192;

    /**
     * Suffixes are matched case-sensitively against every entry name, not only those under
     * META-INF/.
     */
    private static final String FILE_EXTENSION_SF = ".SF";
    private static final String FILE_EXTENSION_RSA = ".RSA";
    private static final String FILE_EXTENSION_DSA = ".DSA";
    private static final String FILE_EXTENSION_EC = ".EC";

    /**
     * This method verifies the signature for the provided content.
     * 
     * @param signature signature to be verified on the content
     * @param contentToVerify Contents for which signature is to be verified
     * @param verificationAlgo algorithm to be used for the verification e.g. "SHA256withECDSA"
     * @param publicKey public key to be used for verification
     * @return Flag representing whether the signature verification succeeded or not
     * @throws CryptoOperationException
     * @throws SignatureException
     * @throws InvalidKeyException
     */
    public boolean verify(byte[] signature, byte[] contentToVerify, String verificationAlgo, PublicKey publicKey)
            throws CryptoOperationException, SignatureException, InvalidKeyException {
        // contentToVerify and verificationAlgo are not null-checked here, unlike in the stream
        // overload.
        Objects.requireNonNull(signature, "Signature to verify cannot be null");
        Objects.requireNonNull(publicKey, "Public key cannot be null");

        try {
            Signature sig = Signature.getInstance(verificationAlgo, "BCFIPS");
            sig.initVerify(publicKey);
            sig.update(contentToVerify);
            // Returns false when the signature does not match. A signature the provider cannot
            // parse raises SignatureException instead.
            return sig.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoOperationException("Could not find key algorithm for signature: " + e.toString(), e);
        } catch (NoSuchProviderException e) {
            throw new CryptoOperationException("Could not find key provider for signature: " + e.toString(), e);
        } catch (SignatureException e) {
            // Checked types are kept as they are, with the cause attached, so callers can still
            // tell a bad key from a bad signature.
            throw new SignatureException("Error generating signature: " + e.toString(), e);
        } catch (InvalidKeyException e) {
            throw new InvalidKeyException("Invalid key for generating signature: " + e.toString(), e);
        } catch (RuntimeException e) {
            throw new CryptoOperationException("Exception while generating signature: " + e.toString(), e);
        }
    }

    /**
     * This method verifies the signature for the provided content.
     * 
     * @param contentStreamToVerify InputStream for which signature is to be verified
     * @param signature signature to be verified on the content
     * @param verificationAlgo algorithm to be used for the verification
     * @param publicKey public key to be used for the verification
     * @return Flag representing whether the signature verification succeeded or not
     * @throws CryptoOperationException
     * @throws SignatureException
     * @throws InvalidKeyException
     */
    public boolean verify(byte[] signature, InputStream contentStreamToVerify, String verificationAlgo,
            PublicKey publicKey) throws CryptoOperationException, SignatureException, InvalidKeyException {
        // All four arguments are checked before the try, so a null surfaces as
        // NullPointerException and is not wrapped.
        Objects.requireNonNull(contentStreamToVerify, "File to verify cannot be null");
        Objects.requireNonNull(verificationAlgo, "Verification algorithm cannot be null");
        Objects.requireNonNull(signature, "Signature to verify cannot be null");
        Objects.requireNonNull(publicKey, "Public key cannot be null");

        try {
            Signature sig = Signature.getInstance(verificationAlgo, "BCFIPS");
            sig.initVerify(publicKey);
            KMFSignatureTransformer sigTransform = new KMFSignatureTransformer(sig);
            KMFTransformerInputStream tis = new KMFTransformerInputStream(contentStreamToVerify, sigTransform);

            tis.read();
            tis.close();
            return sig.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoOperationException("Could not find key algorithm for signature: " + e.toString(), e);
        } catch (NoSuchProviderException e) {
            throw new CryptoOperationException("Could not find key provider for signature: " + e.toString(), e);
        } catch (SignatureException e) {
            throw new SignatureException("Error generating signature: " + e.toString(), e);
        } catch (InvalidKeyException e) {
            throw new InvalidKeyException("Invalid key for generating signature: " + e.toString(), e);
        } catch (RuntimeException e) {
            throw new CryptoOperationException("Exception while generating signature: " + e.toString(), e);
        } catch (IOException e) {
            // A failure while reading or closing the stream is reported as
            // CryptoOperationException.
            throw new CryptoOperationException("Exception while parsing inputstream: " + e.toString(), e);
        }
    }

    /**
     * This method verifies the jar file.
     * 
     * @param jarFilePath JAR file to be verified
     * @return Flag representing whether the verification succeeded or not
     * @throws IOException
     */
    public boolean verifyJar(String jarFilePath) throws IOException {
        boolean sfFilePresent = false;
        boolean rsaFilePresent = false;
        // JarFile opened by name verifies signatures by default, and the reads below depend on
        // that.
        try (JarFile jar = new JarFile(jarFilePath)) {
        Objects.requireNonNull(jar, "File to verify can't be null");

        // A jar without a manifest is rejected before any entry is read.
        if (jar.getManifest() == null) {
            throw new IllegalArgumentException("Invalid jar file manifest");
        }
        Enumeration entries = jar.entries();

        while (entries.hasMoreElements()) {
            JarEntry entry = (JarEntry)entries.nextElement();
            if (entry.getName().endsWith(FILE_EXTENSION_SF)) {
                sfFilePresent = true;
            }

            if (entry.getName().endsWith(FILE_EXTENSION_RSA) || entry.getName().endsWith(FILE_EXTENSION_DSA)
                    || entry.getName().endsWith(FILE_EXTENSION_EC)) {
                rsaFilePresent = true;
            }
            try {
                byte[] buffer = new byte[BUFSIZE];
                try (InputStream is = jar.getInputStream(entry)) {
                // Each entry must be read to the end. Only then does JarFile check its digest,
                // throwing SecurityException on a mismatch, and only then does getCertificates
                // return the signers.
                while ((is.read(buffer, 0, buffer.length)) != -1) {}
                }
            } catch (SecurityException se) {
                // A failed digest returns false, while an unsigned jar throws below, so callers
                // must handle both outcomes.
                return false;
            }
            // every content entry must carry a signature once it has been read
            if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                // Entries under META-INF/ are skipped because the signature files themselves carry
                // no signers.
                Certificate[] certs = entry.getCertificates();
                if (certs == null || certs.length == 0) {
                    return false;
                }
            }
        }
        // checking signature files present in jar
        if (rsaFilePresent && sfFilePresent) {
            return true;
        } else {
            throw new IllegalArgumentException("Jar file is not signed");
        }
        }
    }
} // end for class KMFCoreSignatureVerificationOperation
