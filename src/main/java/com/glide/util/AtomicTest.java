package com.glide.util;

/**
 * A flag that is initially not set.  One method sets it, and the test method
 * returns the state and clears it immediately so that the flag stays "not set"
 * unless something comes along to set it again.
 *
 */
public class AtomicTest {
   /**
    * The F state
    */
   private boolean fState;
   
   /**
    * Set
    */
   public synchronized void set() {
      fState = true;
   }
   
   /**
    * Test state
    *
    * @return state
    */
   public synchronized boolean test() {
      boolean result = fState;
      fState = false;
      return result;
   }
}
