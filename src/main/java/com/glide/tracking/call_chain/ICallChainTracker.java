/*
 * Receives call-chain sources; record returns the tracker so calls chain, and close throws no
 * checked exception.
 */
package com.glide.tracking.call_chain;

public interface ICallChainTracker extends AutoCloseable {
    ICallChainTracker record(ICallChainSource source);
    @Override
    void close();
}
