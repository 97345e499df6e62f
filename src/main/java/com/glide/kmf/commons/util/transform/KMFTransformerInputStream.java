package com.glide.kmf.commons.util.transform;

import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.util.bytes.KMFBufferBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An input stream that reads the output of a transformer applied to a source stream.
 * <p>
 * A read pulls source chunks through the transformer until some output exists or the source ends,
 * so with a transformer that emits nothing (such as a signature transformer) a single read consumes
 * the whole source and returns -1.
 */
public class KMFTransformerInputStream extends InputStream {

    private static final int CHUNK_SIZE = 8192;

    private final InputStream fSource;

    private final IKMFTransformer fTransformer;

    /** Transformer output not yet read. */
    private final KMFBufferBuilder fOutput = new KMFBufferBuilder();

    /** Read position in {@link #fOutput}. */
    private int fPosition;

    private boolean fStarted;

    private boolean fFinished;

    /**
     * Constructor.
     * @param source the stream to transform
     * @param transformer the transformer applied to the source content
     */
    public KMFTransformerInputStream(InputStream source, IKMFTransformer transformer) {

        fSource = source;
        fTransformer = transformer;
    }

    @Override
    public int read() throws IOException {

        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {

        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, fOutput.size() - fPosition);
        ByteBuffer available = fOutput.build();
        available.position(fPosition);
        available.get(b, off, n);
        fPosition += n;
        return n;
    }

    @Override
    public void close() throws IOException {

        fSource.close();
    }

    /**
     * Pump source content through the transformer until output is available or everything is read.
     *
     * @return false at the end of the transformed stream
     */
    private boolean fill() throws IOException {

        if (fPosition < fOutput.size()) {
            return true;
        }
        fOutput.clear();
        fPosition = 0;
        if (!fStarted) {
            fStarted = true;
            fTransformer.start(fOutput::write);
        }
        byte[] chunk = new byte[CHUNK_SIZE];
        while (fOutput.size() == 0 && !fFinished) {
            int n = fSource.read(chunk);
            if (n == -1) {
                fFinished = true;
                fTransformer.finish(fOutput::write);
            } else if (n > 0) {
                fTransformer.content(chunk, 0, n, fOutput::write);
            }
        }
        return fOutput.size() != 0;
    }
}
