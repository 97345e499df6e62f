/*
 * Declares a stream end point that receives blocks one at a time.
 */
package com.glide.stream.terminal;

import java.io.Serializable;

public interface IStreamTerminal {
  public void addBlock(Serializable block);
}
