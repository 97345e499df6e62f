/*
 * Contract for building a block's decryption transformer from its metadata and a key source, plus
 * the unchecked exception a build throws when it fails.
 */
package com.glide.kmf.decryption.transformer;

import com.glide.kmf.commons.IKMFKeySource;
import com.glide.kmf.commons.meta.KMFMetadata;
import com.glide.kmf.commons.transformer.IKMFTransformer;

public interface IKMFDecryptionTransformerFactory
{
   /**
    * Builds a decryption transformer for the given metadata and key source.
    */
   public abstract IKMFTransformer build(KMFMetadata aMetadata, IKMFKeySource aKeySource);

   class KMFDecryptionTransformerFactoryException extends RuntimeException
   {
      /**
       * The constructor is package-private, so only this package creates the exception.
       */
      KMFDecryptionTransformerFactoryException(String aMessage)
      {
         super(aMessage);
      }
   }

}
