/*
 * Splits a stream into a fixed-length prefix, given once to transform, and the rest, written
 * unchanged to the output passed to content. The prefix may arrive across several content calls,
 * in which case it is collected in a KMFBufferBuilder until complete. start and finish reset the
 * flag that marks the prefix as done, and finish first requires the prefix to have been seen.
 */
package com.glide.kmf.decryption.transformer;

import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.util.bytes.KMFBufferBuilder;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the first N bytes from a sequence of calls to content
 *
 *
 */
public abstract class AKMFPrefixBufferingTransformer implements IKMFTransformer
{
   private static final Logger CLASS_LOG = LoggerFactory.getLogger(AKMFPrefixBufferingTransformer.class);

   private final int             fPrefixLength;

   private boolean               fTransformedPrefix;

   private KMFBufferBuilder fAccumulator;

   public AKMFPrefixBufferingTransformer(int aPrefixLength)
   {
      fPrefixLength = aPrefixLength;
      if (CLASS_LOG.isDebugEnabled())
      {
         CLASS_LOG.debug("class={}, method=constructor, prefixLength={}", getClass().getSimpleName(),aPrefixLength);
      }
   }

   @Override
   public void content(byte[] aInput, int aOffset, int aLength, final KMFByteArrayConsumer aOutput)
   {
      if (CLASS_LOG.isDebugEnabled())
      {
         CLASS_LOG.debug("class={}, method=content, operation=begin, input={}, offset={}, length={}, output={}", getClass().getSimpleName(),
            KMFIdentifierUtil.generateId(aInput), aOffset, aLength, KMFIdentifierUtil.generateId(aOutput.toString()));
      }

      if (aLength == 0)
      {
         return;
      }

      if (!fTransformedPrefix)
      {
         // A single chunk strictly longer than the prefix, with nothing buffered, is split in
         // place without copying. Example, prefix 16: a 40-byte chunk sends bytes 0 to 15 to
         // transform and bytes 16 to 39 to aOutput.
         if (fAccumulator == null && aLength > fPrefixLength)
         {
            transform(aInput, aOffset, fPrefixLength, aOutput);
            aOffset += fPrefixLength;
            aLength -= fPrefixLength;
            fTransformedPrefix = true;
         }
         else
         {
            if (fAccumulator == null)
            {
               fAccumulator = new KMFBufferBuilder(fPrefixLength);
            }

            // Example, prefix 16: chunks of 10 and then 20 bytes first buffer 10 and return, then
            // copy 6, transform the 16 buffered bytes and pass the other 14 on. A chunk of exactly
            // 16 also takes this path and then passes on zero bytes.
            final int copyLen = Math.min(fPrefixLength - fAccumulator.size(), aLength);

            fAccumulator.write(aInput, aOffset, copyLen);
            aOffset += copyLen;
            aLength -= copyLen;
            if (fAccumulator.size() != fPrefixLength)
            {
               return;
            }
            fAccumulator.build((arr, off, len) -> { transform(arr, off, len, aOutput); });
            fAccumulator = null;
            fTransformedPrefix = true;
         }
      }
      if (CLASS_LOG.isDebugEnabled())
      {
         CLASS_LOG.debug("class={}, method=content, operation=accept, input={}, offset={}, length={}", getClass().getSimpleName(),
            KMFIdentifierUtil.generateId(aInput), aOffset, aLength);
      }
      aOutput.accept(aInput, aOffset, aLength);
   }

   /**
    * Receives exactly fPrefixLength bytes, either a slice of the caller's array or the
    * accumulator's buffer.
    */
   @Override
   public abstract void transform(byte[] buffer, int bufStart, int bufLen, KMFByteArrayConsumer aOutput);

   @Override
   public void start(KMFByteArrayConsumer aContentWriter)
   {
      // Reset state
      fTransformedPrefix = false;
   }

   @Override
   public void finish(KMFByteArrayConsumer aContentWriter)
   {
      // Guava's checkState throws IllegalStateException when input ended before fPrefixLength
      // bytes arrived.
      Preconditions.checkState(fTransformedPrefix, "End of input before prefix of length %s was found", fPrefixLength);
      // Reset state
      fTransformedPrefix = false;
   }

}
