/*
 * A terminal that accepts each block and discards it.
 */
package com.glide.stream.terminal;

import java.io.Serializable;

public class ConnectorTerminal implements IStreamTerminal {
  @Override
  public void addBlock(Serializable block) { return; }
}
