/*
 * Sits in front of another IKMFTransformer and batches the bytes it receives. Once a non-empty
 * call has arrived, each content call copies into the inherited accumulator until it holds
 * fBufferMax bytes. Only then is the full buffer sent downstream, followed directly by the rest of
 * that call's input. start only logs, and finish only forwards to the wrapped transformer's
 * finish.
 */
package com.glide.kmf.encryption.transformer;

import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.util.bytes.KMFBufferBuilder;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the KMFTransformer for triple DES encryption. Once content has been
 * seen, input is buffered up to the buffer size before being passed on.
 */
public class TripleDESKMFEncryptingTransformer extends AKMFEncryptingTransformer
   implements IKMFTransformer {
   
   private static final Logger CLASS_LOG = LoggerFactory.getLogger(TripleDESKMFEncryptingTransformer.class);

   /**
    * true once the first non-empty input has been received
    */
   private boolean fSeenContent;

   /**
    * Constructor.
    * @param transformer
    */
   public TripleDESKMFEncryptingTransformer(IKMFTransformer transformer) {
      super(transformer);
      
      if (CLASS_LOG.isDebugEnabled()) {
         CLASS_LOG.debug("class={}, method=constructor, transformer={}", getClass().getSimpleName(), transformer);
      }
   }

   @Override
   public void start(KMFByteArrayConsumer output) {
      if (CLASS_LOG.isDebugEnabled()) {
         CLASS_LOG.debug("class={}, method=start, operation=begin, output={}", getClass().getSimpleName(),
               KMFIdentifierUtil.generateId(output.toString()));
      }
   }

   @Override
   public void content(byte[] input, int offset, int length, KMFByteArrayConsumer output) {
      // Content counts as seen only when length is positive and offset + length fits inside input;
      // until then, each call is forwarded unbuffered at the end of this method.
      if (!fSeenContent && length > 0 && input.length >= offset + length) {
         fSeenContent = true;
      }
      if (fSeenContent) {
         if (fAccumulator == null) {
            fAccumulator = new KMFBufferBuilder(fBufferMax);
         }
         if (input != null && length > 0) {
            // Copies only what still fits. Example with fBufferMax 8 and 5 bytes held: a 10-byte
            // call copies 3 and fills the buffer, flushes those 8 bytes downstream, then forwards
            // the remaining 7 unbuffered. A 2-byte call copies 2, leaves 7 held and returns
            // without passing anything on.
            int bufLen = Math.min(fBufferMax - fAccumulator.size(), length);
                       
            fAccumulator.write(input, offset, bufLen);
            offset += bufLen;
            length -= bufLen;
         }
         if (fAccumulator.size() != fBufferMax) {
            return;
         }
         
         fAccumulator.build((arr, off, len) -> {

            fTransformer.content(arr, off, len, output);
            
         });
         // fSeenContent stays true, so clearing the accumulator makes the next call start a fresh
         // buffer.
         fAccumulator = null;
      }
      fTransformer.content(input, offset, length, output);
   }

   @Override
   public void finish(KMFByteArrayConsumer output) {
      fTransformer.finish(output);
   }

}
