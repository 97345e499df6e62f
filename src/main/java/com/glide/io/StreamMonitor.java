package com.glide.io;

/**
 * StreamMonitor is used by callers to monitor progress of an input stream for long-running sessions.
 *
 */
public class StreamMonitor {

    private final long fStreamSize;
    private final ProgressListener fProgressListener;

    /**
     * Construct instance of the StreamMonitor for a stream
     * of known size.
     * @param streamSize size of stream
     * @param progressListener stream progress listener
     */
    public StreamMonitor(long streamSize, ProgressListener progressListener) {
        this.fStreamSize = streamSize;
        this.fProgressListener = progressListener;
    }

    public long getStreamSize() {
        return this.fStreamSize;
    }

    /**
     * Helper method to notify ProgressListener of the processed bytes.
     * @param streamedBytes streamed chunk of bytes to notify listener about.
     */
    public void notifyProgressListener(long streamedBytes) {
        // The constructor does not check the listener, so a null listener fails here with
        // NullPointerException. The total passed is always the size given at construction.
        this.fProgressListener.notify(streamedBytes, this.fStreamSize);
    }

    /**
     * Interface for the progress listener of the http stream processing
     */
    public interface ProgressListener {
        /**
         * Called on the progress update
         * @param bytesDone how much bytes already streamed.
         * @param totalBytes total size of stream.
         */
        void notify(long bytesDone, long totalBytes);
    }
}
