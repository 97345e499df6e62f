package com.glide.stream.source;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class StringSource implements IStreamSource {
  private String data = null;
  
  public StringSource(String data) { this.data = data; }
  
  @Override
  public List<Serializable> getNextBlockSet(int srcCursor, int estimatedBatchSize) { 
    // Cursor and batch size are ignored: every call returns the whole string as one block, or null
    // when there is no data.
    if(data != null) { return Arrays.asList(new Serializable[]{data}); }
    else return null;
  }

  @Override
  public boolean isReady(int srcCursor) { return data != null; }

  @Override
  public boolean isDone(int srcCursor) { return isReady(srcCursor); }
	public boolean isMultiCursorSafe() { return false; }
}
