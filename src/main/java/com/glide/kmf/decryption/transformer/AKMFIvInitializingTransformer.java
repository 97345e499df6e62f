/*
 * Prepares a Cipher for decryption once the first aIvSize bytes of a block have been collected by
 * AKMFPrefixBufferingTransformer and handed to transform. Three initialisers are offered to
 * subclasses: initCipher uses those bytes as the IV, initCipherWithStaticIV derives the IV from
 * the key, and initCipherForTripleDES builds a DESede key with no IV. Each puts the shared Cipher
 * into decrypt mode. destroy resets the cipher and destroys the key wrapper, which this class
 * owns.
 */
package com.glide.kmf.decryption.transformer;

import com.glide.kmf.commons.KMFAESEncryptionMode;
import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.util.InitializationVector;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;
import com.glide.kmf.encryption.transformer.KMFEncryptionTransformerFactory;
import com.glide.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;

/**
 * This class initializes the cipher with an IV extracted from the first N bytes
 * of content
 *
 *
 */
abstract class AKMFIvInitializingTransformer extends AKMFPrefixBufferingTransformer
{
    protected static Logger CLASS_LOG;

    private final Cipher             fCipher;
    
    /**
     * Package-visible so subclasses can reach the key; it is destroyed in destroy.
     */
    final KMFKeyWrapper  fKeyWrapper;

    AKMFIvInitializingTransformer( Cipher aCipher, KMFKeyWrapper aSecretKey, int aIvSize )
    {
        super( aIvSize );
        fCipher = aCipher;
        fKeyWrapper = aSecretKey;
        if (CLASS_LOG.isDebugEnabled())
        {
           CLASS_LOG.debug("class={}, method=constructor, cipher={}", getClass().getSimpleName(), aCipher );
        }
    }

    void initCipher( byte[] buffer, int bufStart, int bufLen )
    {
    	if (CLASS_LOG.isDebugEnabled())
        {
           CLASS_LOG.debug("class={}, method=initCipher, operation=begin, arr={}, offset={}, length={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(buffer), bufStart, bufLen);
        }
    	
        AlgorithmParameterSpec spec;
        // A cipher whose algorithm string contains the GCM mode name gets a GCMParameterSpec with
        // a 128-bit authentication tag and the prefix as IV; every other mode gets the prefix as a
        // plain IvParameterSpec.
        if (fCipher.getAlgorithm() != null && fCipher.getAlgorithm().contains(KMFAESEncryptionMode.GCM.getModeName())) {
        		spec = new GCMParameterSpec(128, buffer, bufStart, bufLen);
        }
        else {
        		spec = new IvParameterSpec( buffer, bufStart, bufLen );
        }
        
        try
        {
            fCipher.init( Cipher.DECRYPT_MODE, fKeyWrapper.getKey(), spec );
        }
        catch (InvalidKeyException | InvalidAlgorithmParameterException e)
        {
            // A rejected key or parameter is rethrown unchecked as UnsupportedOperationException.
            throw new UnsupportedOperationException(e);
        }
    }
    
    void initCipherWithStaticIV( byte[] buffer)
    {
    	if (CLASS_LOG.isDebugEnabled())
        {
           CLASS_LOG.debug("class={}, method=initCipher, operation=begin, arr={}, offset={}, length={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(buffer), 0, buffer.length);
        }
    	
    	// The buffer is only logged here; the IV comes from the key wrapper, with the length the
    	// encryption side uses, so the prefix bytes play no part in the cipher setup.
    	byte[] ivBytes = InitializationVector.getStaticInitailizationVector(fKeyWrapper, KMFEncryptionTransformerFactory.SUPPORTED_IV_LENGTH);
    	
    	AlgorithmParameterSpec spec;
    	if (fCipher.getAlgorithm() != null && fCipher.getAlgorithm().contains(KMFAESEncryptionMode.GCM.getModeName())) {
    		spec = new GCMParameterSpec(128, ivBytes);
    	}
    	else {
    		spec = new IvParameterSpec( ivBytes );
    	}
        
        try
        {
            fCipher.init( Cipher.DECRYPT_MODE, fKeyWrapper.getKey(), spec );
        }
        catch (InvalidKeyException | InvalidAlgorithmParameterException e)
        {
            throw new UnsupportedOperationException(e);
        }
    }
    
    void initCipherForTripleDES()
    {
    	try
    	{
    		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( fKeyWrapper.getKMFKeyMetadata().getAlg() );
    		// DESedeKeySpec takes the first 24 bytes of the encoded key and throws
    		// InvalidKeyException when fewer are present; the cipher is then initialised with no
    		// parameter spec.
    		KeySpec keySpec = new DESedeKeySpec( fKeyWrapper.getKey().getEncoded() );
    		SecretKey fSecretKey = keyFactory.generateSecret( keySpec );
    		fCipher.init( Cipher.DECRYPT_MODE, fSecretKey );
    	}
    	catch (InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException e)
    	{
    		Log.warn( "Unable to initialize cipher for TripleDES algorithm (Password2) during decryption" );
    		throw new UnsupportedOperationException( e );
    	}
    }

    @Override
    public void destroy()
    {
        try
        {
            // Re-initialising with NULL_KEY replaces the decryption key inside the cipher; an
            // InvalidKeyException is ignored so that the key wrapper is still destroyed.
            fCipher.init( Cipher.DECRYPT_MODE, KMFKeyWrapper.NULL_KEY.getKey() );
        }
        catch (InvalidKeyException aE)
        {
            // Ignore
        }
        fKeyWrapper.destroy();
    }

}
