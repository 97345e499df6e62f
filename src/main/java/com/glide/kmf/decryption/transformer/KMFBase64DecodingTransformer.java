/*
 * Decodes Base64 content with the decoder chosen by the caller, building AKMFBase64Transformer
 * with 4 to match Base64's four-character groups. Each chunk is decoded and its bytes written to
 * the output. Decoding errors become KMFTransformationException, and transform runs start, content
 * and finish over one buffer.
 */
package com.glide.kmf.decryption.transformer;

import com.glide.kmf.commons.transformer.AKMFBase64Transformer;
import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.util.bytes.KMFBufferUtil;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KMFBase64DecodingTransformer extends AKMFBase64Transformer
{
   private static final Logger CLASS_LOG = LoggerFactory.getLogger(KMFBase64DecodingTransformer.class);

   private final Base64.Decoder  fDecoder;

   KMFBase64DecodingTransformer(Base64.Decoder aDecoder)
   {
      // Four is the size of a Base64 group, which decodes to at most three bytes.
      super(4);
      fDecoder = Objects.requireNonNull(aDecoder, "The Base64 decoder provided to Base64DecodingTransformer cannot be null");
   }

   @Override
   protected void transformChunk(byte[] aChunk, int aOffset, int aLength, final KMFByteArrayConsumer aOutput)
   {
      if (CLASS_LOG.isDebugEnabled())
      {
         CLASS_LOG.debug("class={}, method=transformChunk, operation=begin, chunk={}, offset={}, length={}, output={}", getClass().getSimpleName(),
            KMFIdentifierUtil.generateId(aChunk), aOffset, aLength, KMFIdentifierUtil.generateId(aOutput.toString()));
      }

      // Wrapping avoids copying; the decoder reads only aLength bytes from aOffset.
      ByteBuffer buf = ByteBuffer.wrap(aChunk, aOffset, aLength);

      try
      {
         final ByteBuffer decoded = fDecoder.decode(buf);
         KMFBufferUtil.asArray(decoded, aOutput);
      }
      catch (IllegalArgumentException ex)
      {
         // Invalid characters or padding reported by the decoder surface as
         // KMFTransformationException with the decoder's message.
         throw new IKMFTransformer.KMFTransformationException(ex.getMessage());
      }
   }

   @Override
   protected void transformRemaining(byte[] aChunk, int aOffset, int aLength, KMFByteArrayConsumer aOutput)
   {
      // Every call throws, so a leftover shorter than a full group ends the transform with an
      // error.
      throw new IKMFTransformer.KMFTransformationException("Base64 content not a multiple of 4 bytes");
   }

   @Override
   public void transform(byte[] buffer, int bufStart, int bufLen, KMFByteArrayConsumer aOutput)
   {
      if (CLASS_LOG.isDebugEnabled())
      {
         CLASS_LOG.debug("class={}, method=transform, operation=begin, buffer={}, offset={}, bufLen={}, output={}", getClass().getSimpleName(),
            KMFIdentifierUtil.generateId(buffer), bufStart, bufLen, KMFIdentifierUtil.generateId(aOutput.toString()));
      }
      // Treats the buffer as one complete stream by running start, content and finish on it.
      start(aOutput);
      content(buffer, bufStart, bufLen, aOutput);
      finish(aOutput);
   }

   @Override
   public void destroy()
   {
      // Nothing to do here
   }

}
