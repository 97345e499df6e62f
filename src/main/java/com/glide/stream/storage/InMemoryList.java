/*
 * Keeps added blocks in an in-memory list and also serves them back as a source, where each reader
 * passes its own integer cursor, so reads never consume blocks.
 */
package com.glide.stream.storage;

import com.glide.stream.source.IStreamSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class InMemoryList implements IStreamPersistance, IStreamSource {
  
  private List<Serializable> list = new ArrayList<Serializable>();
  
  @Override
  public synchronized List<Serializable> getNextBlockSet(int srcCursor, int estimatedBatchSize) {
    List<Serializable> returnList = new LinkedList<Serializable>();
    // Stops at the list end or after estimatedBatchSize items; e.g. 5 stored, cursor 3, batch 4
    // returns indices 3 and 4.
    for(int i=srcCursor; i<list.size() && i<srcCursor+estimatedBatchSize; i++)
      returnList.add(list.get(i));
    return returnList;
  }

  @Override
  public synchronized boolean isReady(int srcCursor) { return srcCursor < list.size(); }

  @Override
  public synchronized boolean isDone(int srcCursor) { return srcCursor >= list.size(); }

	public boolean isMultiCursorSafe() { return true; }
	
  @Override
  public synchronized void addBlock(Serializable block) { list.add(block); }
}
