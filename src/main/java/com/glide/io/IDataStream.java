package com.glide.io;

import java.util.Collection;
import java.util.Iterator;

/**
 * Allows stream/queue-like access to a sequential set of data objects typically from resources of the platform,
 * but also from input streams and readers.
 *
 */
public interface IDataStream<T> extends Iterator<T>, AutoCloseable {

    /**
     * Near Queue.drainTo() but does not remove objects from the stream.
     * @param into non-null collection to accept the ready objects
     * @param minCount minimum number of objects that should be drained to avoid blocking; must be >= 0 && <= maxCount
     * @param maxCount maximum number of objects that should be drained
     * @return count of objects drained (<= maxCount)
     */
    int drainTo(Collection<? super T> into, int minCount, int maxCount);

    /**
     * Indicates if the next object (if any) is immediately readable
     * @return true if if the next object is immediately available by pollNext otherwise false
     */
    default boolean nextReady() { return false; };

    /**
     * Attempts to read the next object and returns null if no immediately available object in the stream
     * @return the next object if there is one immediately available otherwise <code>null</code>
     */
    default T pollNext() {
        // With the default nextReady, which always answers false, pollNext always returns null.
        // Implementations must override nextReady for polling to return objects.
        return nextReady() ? this.next() : null;
    };
}
