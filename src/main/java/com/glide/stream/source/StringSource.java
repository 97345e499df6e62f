package com.glide.stream.source;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringSource implements IStreamSource {
  private String data = null;
  
  public StringSource(String data) { this.data = data; }
  
  @Override
  public List<Serializable> getNextBlockSet(int srcCursor, int estimatedBatchSize) { 
    // The whole string is the one block at cursor 0; past it, or without data, there is none.
    if(isReady(srcCursor)) { return Arrays.asList(new Serializable[]{data}); }
    else return new ArrayList<Serializable>();
  }

  @Override
  public boolean isReady(int srcCursor) { return data != null && srcCursor == 0; }

  @Override
  public boolean isDone(int srcCursor) { return !isReady(srcCursor); }
	public boolean isMultiCursorSafe() { return false; }
}
