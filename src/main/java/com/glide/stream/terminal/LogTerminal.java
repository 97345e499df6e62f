/*
 * A terminal that prints each received block to standard output after a prefix.
 */
package com.glide.stream.terminal;

import java.io.Serializable;

public class LogTerminal implements IStreamTerminal {
  
  @Override
  public void addBlock(Serializable block) {
    System.out.println("Logging -> " + block);
  }
}
