package com.glide.stream.source;

import java.io.Serializable;
import java.util.List;

/**
 * Every call takes the caller's cursor, so one source can serve readers at different positions.
 */
public interface IStreamSource {
public List<Serializable> getNextBlockSet(int srcCursor, int estimatedBatchSize);
public boolean isReady(int srcCursor);
public boolean isDone(int srcCursor);
public boolean isMultiCursorSafe(); //true if this can safely be used by multiple observers
}
