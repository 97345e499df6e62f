package com.draritra.commons.security;

import com.dorrerio.ecc.IECC;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Public-private RSA key pairs and related certificate helpers.
 *
 */
public class MIDKeyPair {
    private MIDKeyPair() {}
    
    /**
     * Generate a public-private RSA key pair.
     * 
     * @return a public-private key pair
     * @throws GeneralSecurityException if an encryption error occurs
     */
    public static KeyPair generate() throws GeneralSecurityException {
        // Needs the BCFIPS provider to be registered, or getInstance throws
        // NoSuchProviderException.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "BCFIPS");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }
    
    /**
     * Create a self-signed certificate for the subject's public key, signed with the subject's private key.
     * 
     * @param subjectKeyPair the keypair for the subject
     * @param subjectDistinguishName the distinguished name of the subject
     * @return the certificate
     * @throws GeneralSecurityException if an encryption error occurs
     */
    public static X509Certificate makeCertificate(KeyPair subjectKeyPair, String subjectDistinguishName) throws GeneralSecurityException {
        // The subject key pair also signs the certificate, so it can be verified with the subject
        // public key.
        KeyPair issuerKeyPair = subjectKeyPair;
        PublicKey subjectPublicKey = subjectKeyPair.getPublic();
        PrivateKey issuerPrivateKey = issuerKeyPair.getPrivate();

        X500Name subjectName = new X500Name(subjectDistinguishName);

        Instant now = Instant.now();
        Instant expiration = now.plus(IECC.KEYPAIR_CERTIFICATE_LIFESPAN);
        // The serial is a random positive number, so certificates made in the same second still
        // get distinct serials.
        BigInteger serial = new BigInteger(64, new SecureRandom()).add(BigInteger.ONE);

        // Issuer and subject are both set to the subject name, and the subject key signs it.
        X509v3CertificateBuilder v3CertGen = new JcaX509v3CertificateBuilder(subjectName, serial, Date.from(now), Date.from(expiration), subjectName, subjectPublicKey);
        try {
            JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder("SHA512withRSA");
            ContentSigner contentSigner = signerBuilder.setProvider("BCFIPS").build(issuerPrivateKey);
            return new JcaX509CertificateConverter().setProvider("BCFIPS").getCertificate(v3CertGen.build(contentSigner));
        } catch (OperatorCreationException e) {
            // Wrapped so callers handle a single checked exception type for all signing failures.
            throw new GeneralSecurityException(e);
        }
    }
    
    /**
     * Encodes a public RSA key as a Base64-encoded string.
     * 
     * @param key the key to be encoded
     * @return the encoded key
     */
    public static String encodePublicKey(PublicKey key) {
        // getEncoded yields the X.509 SubjectPublicKeyInfo form that decodePublicKey expects.
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }
    
    /**
     * Decodes a Base64 string to produce a public RSA key.
     * 
     * @param encodedKey the encoded key
     * @return the decoded key
     * @throws GeneralSecurityException if an encryption error occurs
     */
    public static PublicKey decodePublicKey(String encodedKey) throws GeneralSecurityException {
        // Malformed Base64 throws IllegalArgumentException. Bytes that are not an RSA key encoding
        // make generatePublic throw InvalidKeySpecException.
        byte[] keyData = Base64.getDecoder().decode(encodedKey);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyData);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(spec);
    }
}
