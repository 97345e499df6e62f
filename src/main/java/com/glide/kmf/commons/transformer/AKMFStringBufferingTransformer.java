package com.glide.kmf.commons.transformer;

import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;
import com.glide.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract buffering transformer implementation on string input.
 * <p>
 * This abstract extension of {@link AKMFBufferingTransformer} converts between bytes and strings with
 * {@code StringUtil}.
 */
public abstract class AKMFStringBufferingTransformer extends AKMFBufferingTransformer<String> {

    private static final Logger CLASS_LOG = LoggerFactory.getLogger(AKMFStringBufferingTransformer.class);


    /**
     * Constructs a transformer with a default buffer size.
     */
    public AKMFStringBufferingTransformer() {
        // Only the no-argument constructor exists, so instances always use the parent's default
        // buffer.
        super();
    }

    /**
     * This override converts bytes to and from a String with StringUtil instead of calling the
     * parent's deserialize and serialize. Those two methods are still abstract and must be
     * implemented by subclasses.
     */
    @Override
    public void transform(
            final byte[] content,
            final int offset,
            final int length,
            final KMFByteArrayConsumer output) {
        if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=transform, operation=begin, content={}, offset={}, length={}, output={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(content), offset, length, KMFIdentifierUtil.generateId(output.toString()));

        // Transform the provided content
        final String input = StringUtil.fromBytes(content, offset, length);
        final String transformed = transform(input);
        final byte[] out = StringUtil.toBytes(transformed);

        // Accept the array from the transformer
        output.accept(out, 0, out.length);
        if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=transform, operation=end, out={}, offset={}, length={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(out), 0, out.length);
    }

    /**
     * This is redeclared only to narrow T to String for subclasses.
     */
    @Override
    protected abstract String transform(
            final String content);

}
