/*
 * Pairs a java.security.Key with its KMFKeyMetadata and can rebuild the key from encoded bytes.
 * The byte constructor switches on the metadata key type: 1 decodes an X.509 public key through
 * the BCFIPS KeyFactory, 2 parses a PKCS#8 private key and accepts only RSA, and 3 wraps the raw
 * bytes as a destroyable secret key. destroy() clears the key when it is Destroyable and always
 * sets the destroyed flag. copy() re-encodes the key and sends it back through the byte
 * constructor with the same metadata object.
 */
package com.glide.kmf.commons;

import com.glide.kmf.commons.key.KMFDestroyableBCRSAPrivateCrtKey;

import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Objects;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * KMFKeyWrapper wraps a key with its metadata.
 * 
 */
public class KMFKeyWrapper implements Destroyable
{
    /**
     * Key type 3 sends NULL_KEY down the symmetric branch, so its single byte is wrapped as a
     * secret key without any parsing.
     */
    private static final KMFKeyMetadata NULL_METADATA = new KMFKeyMetadata("",  // algorithm
                                                                           "",  // mode
                                                                           "",  // padding
                                                                           "",  // hashing algorithm
                                                                           -1, // keySize
                                                                           "",	// key ID
                                                                           3,   // key type
                                                                           "");  // type ID

    /**
     * A single shared instance, so calling destroy() on it makes isDestroyed() return true for
     * every holder.
     */
    public static final KMFKeyWrapper NULL_KEY = new KMFKeyWrapper(new byte [] { -128 }, NULL_METADATA);
    
    /**
     * Passed to KeyFactory.getInstance for public keys; if this provider is not registered, the
     * lookup throws, and the error surfaces as a RuntimeException.
     */
    private static final String BC_FIPS_PROVIDER = "BCFIPS";

    private Key fKey;
    
    private KMFKeyMetadata fKMFKeyMetadata;
    
    private boolean fIsDestroyed = false;

    /**
     * <p>
     * Creates an instance of KMFKeyWrapper from the encoded key bytes.
     * </p>
     */
    public KMFKeyWrapper( byte [] aKey, KMFKeyMetadata aKeyMetadata)
    {
        // Both checks run before any parsing, so a null argument fails with a NullPointerException
        // before any key decoding starts.
        Objects.requireNonNull( aKey );
        Objects.requireNonNull( aKeyMetadata );

        fKMFKeyMetadata = aKeyMetadata;

        fKey = createKeyFromBytes(aKey, aKeyMetadata);
    }

    /**
     * Any failure, including the IllegalArgumentException for an unknown key type, is rethrown as
     * a RuntimeException that wraps the original cause.
     */
    private Key createKeyFromBytes( byte[] aKey, KMFKeyMetadata aKeyMetadata )
    {
        try
        {
            // Specify if the key is symmetric or asymmetric and instantiate the corresponding class instance.
            switch (aKeyMetadata.getKeyType()) {
                case 1: // public key
                    KeyFactory publicKf = KeyFactory.getInstance(aKeyMetadata.getAlg(), BC_FIPS_PROVIDER);
                    return publicKf.generatePublic(new X509EncodedKeySpec(aKey));
                case 2: // private key
                    // The bytes are read as a PrivateKeyInfo ASN.1 structure, and generatePrivate
                    // then decides by its algorithm OID.
                    return generatePrivate(PrivateKeyInfo.getInstance(new PKCS8EncodedKeySpec(aKey).getEncoded()));
                case 3: // symmetric key
                    // The whole array is used, from offset 0 for its full length, under the
                    // algorithm name from the metadata.
                    return new KMFDestroyableSecretKey(aKey, 0, aKey.length, aKeyMetadata.getAlg());
                default:
                    throw new IllegalArgumentException("Unknown key type");
            }

        } 
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private PrivateKey generatePrivate(PrivateKeyInfo privateKeyInfo)
            throws IOException
    {
        ASN1ObjectIdentifier algOid = privateKeyInfo.getPrivateKeyAlgorithm().getAlgorithm();

        if (RSAUtil.isRsaOid(algOid))
        {
            // parsePrivateKey yields the inner RSA structure, which is rebuilt as a destroyable
            // CRT private key.
            return new KMFDestroyableBCRSAPrivateCrtKey(RSAPrivateKey.getInstance(privateKeyInfo.parsePrivateKey()));
        }

        // Any private key whose OID is not in the RSA list, for example an EC key, ends up here.
        throw new IllegalArgumentException("Algorithm identifier " + algOid + " in key not recognised");
    }

    /**
     * <p>
     * Creates an instance of KMFKeyWrapper.
     * </p>
     */
    public KMFKeyWrapper(Key aKey, KMFKeyMetadata aKeyMetadata)
    {
        // The key is stored as given, and its actual type is not checked against the key type in
        // the metadata.
        Objects.requireNonNull( aKey );
        Objects.requireNonNull( aKeyMetadata );

        fKey = aKey;
        fKMFKeyMetadata = aKeyMetadata;
    }
    
    /**
     * <p>Gets the key represented by this KMFKeyWrapper</p>
     * @return the key
     */
    public Key getKey() 
    {
        return fKey;
    }
    
    /**
     * <p>Gets the key metadata represented by this KMFKeyWrapper</p>
     * @return the key metadata
     */
    public KMFKeyMetadata getKMFKeyMetadata() 
    {
        return fKMFKeyMetadata;
    }
    
    @Override
    public boolean isDestroyed()
    {
        return fIsDestroyed;
    }
    
    @Override
    public void destroy()
    {
        // If the key cannot be destroyed, or is not Destroyable, only the flag is set and the key
        // material stays as it was.
        if ( fKey instanceof Destroyable ) 
        {
            try 
            {
                ((Destroyable) fKey).destroy();
            } catch (DestroyFailedException e) 
            {
                // do nothing
            }
        }
        
        fIsDestroyed = true;
    }

    /**
     * <p>Returns a copy of this KMFKeyWrapper</p>
     * @return a copy of this KMFKeyWrapper
     */
    public KMFKeyWrapper copy()
    {
        // The copy works only if fKey.getEncoded() matches the metadata key type (X.509 for type
        // 1, PKCS#8 for 2, raw bytes for 3), and a null encoding fails the null check. The
        // metadata object is shared, not cloned, so setter changes show in both wrappers.
        return new KMFKeyWrapper(fKey.getEncoded(), fKMFKeyMetadata);
    }

    private static class RSAUtil
    {
        /**
         * isRsaOid compares against each of these four OIDs in turn with equals.
         */
        public static final ASN1ObjectIdentifier[] rsaOids =
                {
                        PKCSObjectIdentifiers.rsaEncryption,
                        X509ObjectIdentifiers.id_ea_rsa,
                        PKCSObjectIdentifiers.id_RSAES_OAEP,
                        PKCSObjectIdentifiers.id_RSASSA_PSS,
                };

        public static boolean isRsaOid(ASN1ObjectIdentifier algOid)
        {
            for (int i = 0; i != rsaOids.length; i++)
            {
                if (algOid.equals(rsaOids[i]))
                {
                    return true;
                }
            }

            return false;
        }
    }
}
