/*
 * Builds the transformer that decrypts one block from its metadata. The key is looked up by id, a
 * Cipher is created from the key's cipher specification, and a subclass supplies the
 * IV-initializing transformer for that cipher. The result is composed with then in the order IV
 * initializer, optional Base64 decoder, cipher transformer, all sharing the one Cipher instance.
 */
package com.glide.kmf.decryption.transformer;

import com.glide.kmf.commons.IKMFKeySource;
import com.glide.kmf.commons.KMFKeyMetadata;
import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.meta.KMFMetadata;
import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.transformer.KMFCipherTransformer;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;

/**
 * A base factory for decryption transformers. Uses a template method:
 * subclasses supply the IV initializer.
 *
 *
 */
abstract class AKMFDecryptionTransformerFactory implements IKMFDecryptionTransformerFactory 
{
    protected static Logger CLASS_LOG;

    @Override
    public IKMFTransformer build( KMFMetadata aMetadata, IKMFKeySource aKeySource )
    {
        Objects.requireNonNull( aKeySource );
        Objects.requireNonNull( aMetadata );
        
        if (CLASS_LOG.isDebugEnabled())
        {
           CLASS_LOG.debug("class={}, method=build, operation=begin, metadata={}", getClass().getSimpleName(), aMetadata);
        }

        // A key id missing from the key source fails the build with a factory exception naming the
        // id and the source.
        Optional<  KMFKeyWrapper  > secretKeyOptional = extractKey( aMetadata, aKeySource );

        if ( !secretKeyOptional.isPresent() )
        {
            throw new KMFDecryptionTransformerFactoryException( "Could not find key with id : " + aMetadata.getKeyId() + " in key source : " + aKeySource.toString() );
        }
        KMFKeyWrapper key = secretKeyOptional.get();
        String alg = key.getKMFKeyMetadata().getAlg();
        
        Cipher cipher = buildCipher( key );
        
        if (CLASS_LOG.isDebugEnabled())
        {
           CLASS_LOG.debug("class={}, method=build, operation=buildCipher, cipher={}, ", getClass().getSimpleName(), cipher.toString());
        }
        
        // The IV initializer gets its own copy of the key and owns it; the looked-up wrapper is
        // destroyed right after.
        IKMFTransformer ivInitializer = getIvInitializer( cipher, key.copy() );
        key.destroy();
        IKMFTransformer decrypter = new KMFCipherTransformer( cipher );
        
        // Base64 content selects a decoder from the key's algorithm: the URL-safe decoder by
        // default, or the basic decoder when alg equals desede in any letter case; a null alg
        // keeps the URL-safe one. For example alg DESede picks Base64.getDecoder.
        if ( aMetadata.isBase64Encoded() )
        {
            // By default use Url Base64 decoder
        	Base64.Decoder decoder = Base64.getUrlDecoder();
        	
        	// Only use Basic Base64 decoder if the key uses DESede (Password2)
        	if (alg != null && alg.equalsIgnoreCase("desede")) {
        		decoder = Base64.getDecoder();
        	}
        	
            IKMFTransformer base64Decoder = new KMFBase64DecodingTransformer( decoder );
            decrypter = base64Decoder.then( decrypter );
        }

        return ivInitializer.then( decrypter );
    }

    private Optional<  KMFKeyWrapper  > extractKey( KMFMetadata aMetadata, IKMFKeySource aKeySource )
    {
        return aKeySource.getKeyById( aMetadata.getKeyId() );
    }

    private Cipher buildCipher( KMFKeyWrapper kmfKeyWrapper ) throws KMFDecryptionTransformerFactoryException
    {
    	KMFKeyMetadata keyMetadata = kmfKeyWrapper.getKMFKeyMetadata();
    	
        try
        {
            // The transformation string comes from the key metadata; an unknown algorithm or
            // padding becomes a factory exception carrying the original exception's text.
            return Cipher.getInstance( keyMetadata.getCipherSpecification() );
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e)
        {
            throw new KMFDecryptionTransformerFactoryException( e.toString() );
        }
    }

    /**
     * Subclasses return the transformer that sets the cipher's parameters; it receives a key copy
     * that it is responsible for destroying.
     */
    abstract IKMFTransformer getIvInitializer( Cipher cipher, KMFKeyWrapper aSecretKey );

}
