/*
 * Declares a sink that accepts serializable blocks one at a time.
 */
package com.glide.stream.storage;

import java.io.Serializable;

public interface IStreamPersistance  {
   public void addBlock(Serializable block);
}
