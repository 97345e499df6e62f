package com.glide.lock;

/**
 * A JVMLock is a JVM-wide named lock to help synchronize various critical sections. 
 * <br/><br/>
 * After instantiating a JVMLock with a String name parameter:
 * <blockquote><pre>
 * JVMLock l = new JVMLock("foo");
 * </pre></blockquote>
 * Any method can enter the critical section labeled "foo" like so:
 * <blockquote><pre>
 * l.get();
 * try {
 *   doSomethingSynch();
 * } finally {
 *   l.release();
 * }
 * </pre></blockquote>
 */
public class JVMLock {
  private JVMLockToken fLockToken;
  /**
   * Instances with the same name share one token from LockManager. They exclude each other only
   * while that token stays cached.
   */
  public JVMLock(String name) {
    fLockToken = LockManager.get(name);
  }
  
  /**
   * Blocks until it is okay to enter this JVMLock.
   */
  public void get() {
    // Reentrant for the owning thread, so every get needs a matching release. If interrupted while
    // waiting, it still waits for the lock and keeps the interrupt status.
    fLockToken.get();
  }
  
  /** 
   * Allows other blocks to enter this JVMLock.
   */
  public void release() {
    fLockToken.release();
  }
}
