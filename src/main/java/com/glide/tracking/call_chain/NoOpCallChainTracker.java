package com.glide.tracking.call_chain;

/**
 * Tracker that ignores each recorded source, returns itself for chaining, and does nothing on
 * close.
 */
public class NoOpCallChainTracker implements ICallChainTracker {
    @Override
    public ICallChainTracker record(ICallChainSource source) {
        return this;
    }

    @Override
    public void close() {
    }
}
