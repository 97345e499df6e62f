/*
 * Decrypts a byte stream that begins with serialized metadata ending in an end tag. Incoming bytes
 * are buffered until the scanner finds that tag; the buffered text plus the tag is then
 * deserialized into KMFMetadata, and the factory builds a transformer chain from it and the key
 * source. From then on, content is forwarded straight to that chain. finish must come after the
 * tag has been seen; it finishes, destroys and clears the chain, so a later content call scans for
 * a new metadata header.
 */
package com.glide.kmf.decryption.transformer;

import com.glide.kmf.commons.IKMFKeySource;
import com.glide.kmf.commons.meta.KMFMetadata;
import com.glide.kmf.commons.meta.KMFTagMap;
import com.glide.kmf.commons.meta.serializer.KMFMetadataSerializer;
import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.util.bytes.KMFBufferBuilder;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;
import com.glide.kmf.commons.util.search.KMFPattern;
import com.glide.kmf.commons.util.search.KMFPatternScanner;
import com.glide.kmf.commons.util.search.KMFScanResult;
import com.glide.util.StringUtil;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UntaggedKMFDecryptionTransformer implements IKMFTransformer {
    private static final Logger CLASS_LOG = LoggerFactory.getLogger(UntaggedKMFDecryptionTransformer.class);

    private final KMFTagMap fKmfTagMap;
    private final IKMFKeySource fKeySource;
    private KMFPattern fMetadataEndTagPattern;
    private byte[] fMetadataEndBytes;

    /**
     * The scanner and accumulator hold the search state for the end tag; both are nulled once the
     * chain is built and recreated on demand in content.
     */
    private KMFPatternScanner fScanner;
    private KMFBufferBuilder fAccumulator;
    /**
     * Null while metadata is still being read and again after finish; non-null means content
     * passes straight through.
     */
    private IKMFTransformer fTransformerChain;
    private final IKMFDecryptionTransformerFactory fDecryptionTransformerFactory;

    public UntaggedKMFDecryptionTransformer(KMFTagMap kmfTagMap, IKMFKeySource keySource,
            IKMFDecryptionTransformerFactory decryptionTransformerFactory) {
        fKmfTagMap = kmfTagMap;
        fKeySource = keySource;
        fDecryptionTransformerFactory = decryptionTransformerFactory;

        fMetadataEndBytes = fKmfTagMap.getMetadataEndTag();
        fMetadataEndTagPattern = new KMFPattern(fMetadataEndBytes);

        fScanner = new KMFPatternScanner(fMetadataEndTagPattern);
        fAccumulator = new KMFBufferBuilder();

        if (CLASS_LOG.isDebugEnabled()) {
            CLASS_LOG.debug("class={}, method=constructor", getClass().getSimpleName());
        }
    }

    @Override
    public void content(byte[] input, int offset, int length, KMFByteArrayConsumer output) {
        if (CLASS_LOG.isDebugEnabled()) {
            CLASS_LOG.debug("class={}, method=content, operation=begin, input={}, offset={}, length={}, output={}",
                    getClass().getSimpleName(),
                    KMFIdentifierUtil.generateId(input),
                    offset,
                    length,
                    KMFIdentifierUtil.generateId(output.toString())
            );
        }
        // Loops because one chunk can hold the end of the metadata and the start of ciphertext:
        // once the tag is found, the remaining bytes go to the new chain on the next pass.
        while (length != 0) {
            if (fTransformerChain != null) {
                fTransformerChain.content(input, offset, length, output);
                return;
            }

            // Recreated here after a previous stream was finished, so the same object can read a
            // fresh metadata header.
            if (fScanner == null) { fScanner = new KMFPatternScanner(fMetadataEndTagPattern); }
            if (fAccumulator == null) { fAccumulator = new KMFBufferBuilder(); }
            // Bytes handed to the callback are buffered as metadata; consumed tells how far input
            // advances on this pass.
            KMFScanResult result = fScanner.scan(input, offset, length, (arr, off, len) -> fAccumulator.write(arr, off, len));
            offset += result.consumed();
            length -= result.consumed();

            result.pattern().ifPresent(p -> processMetadata(output));
        }
    }

    private void processMetadata(KMFByteArrayConsumer output) {
        // The end tag is appended before building, so the serializer receives the metadata
        // together with its closing tag.
        fAccumulator.write(fMetadataEndBytes);
        fAccumulator.build((arr, off, len) -> {
            String metadataStr = StringUtil.fromBytes(arr, off, len);
            KMFMetadata metadata = new KMFMetadataSerializer(fKmfTagMap).deserialize(metadataStr);
            fTransformerChain = fDecryptionTransformerFactory.build(metadata, fKeySource);
        });
        fScanner = null;
        fAccumulator = null;

        // The caller's output is given to the chain at start, before any ciphertext is forwarded
        // to it.
        fTransformerChain.start(output);
    }

    @Override public void finish(KMFByteArrayConsumer output) {
        // Fails with IllegalStateException if input ended before the end tag, since no chain
        // exists to finish.
        Preconditions.checkState(fTransformerChain != null, "End of input while buffering metadata");
        fTransformerChain.finish(output);
        fTransformerChain.destroy();
        // Clearing the chain lets destroy skip it and lets content scan for a new header.
        fTransformerChain = null;
    }

    @Override public void destroy() {
        if (fTransformerChain != null) {
            fTransformerChain.destroy();
        }
    }
}
