package com.glide.sys.cache;

import com.glide.util.Guid;
import com.glide.util.IConstants;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An extremely simple cache which always stores no more than a single element. If more than a single unique key
 * is attempted to be stored, then any previous key's value is simply flushed quietly.
 */
public class BasicSingletonCache implements IClearableCacheProvider, ICacheTimer, IConstants {

  /** Holder for the entry in this cache, if any */
  private class Tuple {

    /** The key stored in the cache */
    private final Object fKey;

    /** The value for the stored key */
    private final Object fValue;

    /**
     * A Tuple is never changed after construction. A put swaps in a whole new Tuple through the
     * volatile field, so readers always see a key with its own value.
     */
    private Tuple(Object key, Object value) {
      fKey = key;
      fValue = value;
    }

    /** Returns true if the input key matches the stored key */
    private boolean matches(Object key) {
      if (key == null) {
        return (fKey == null);
      }
      return key.equals(fKey);
    }
  }

  /** The informal name of this cache */
  private String fName = "unknown";

  /** The flush stamp */
  private String fFlushStamp;

  /** The number of cache queries */
  private final AtomicLong fQueries;

  /** The number of cache misses */
  private final AtomicLong fMiss;

  /** The number cache puts */
  private final AtomicLong fPuts;

  /** The number of cache flushes */
  private final AtomicLong fFlushes;

  /** The cache timer */
  private final CacheTimer fTimer;

  /** The current value stored in the cache; might be non-null with a null internal value */
  private volatile Tuple fTuple;

  /** Default constructor */
  public BasicSingletonCache() {
    fFlushStamp = Guid.generate(this);
    fQueries = new AtomicLong(0);
    fMiss = new AtomicLong(0);
    fPuts = new AtomicLong(0);
    fFlushes = new AtomicLong(0);
    fTimer = new CacheTimer();
  }

  /** {@inheritDoc} */
  @Override
  public void initialize() {}

  /** Always stores the new key over any existing one */
  @Override
  public Object put(Object key, Object value) {
    // Any existing entry is replaced whatever its key. This returns the new value, not the one it
    // displaced.
    Tuple t = new Tuple(key, value);
    fTuple = t;
    fPuts.incrementAndGet();
    return value;
  }

  /** Retrieves the specified key, or null if it is not present */
  @Override
  public Object get(Object key) {
    // The volatile field is read once so that the null check and the match both test the same
    // tuple, even while a put runs concurrently.
    Tuple t = fTuple;
    if (t == null) {
      // No entry was ever put into the cache
      return incStats(null);
    }
    // A stored null value is returned like a miss and is counted as one.
    if (t.matches(key))
      // The key was found!
      return incStats(t.fValue);
    // The key was not found
    return incStats(null);
  }

  /** Removes the singleton from the cache, {@inheritDoc} */
  @Override
  public Object remove(Object key) {
    // Like get, a remove counts as a query, and as a miss when nothing is removed.
    Tuple t = fTuple;
    if (t == null) {
      // No entry was ever put into the cache
      return incStats(null);
    }
    if (!t.matches(key))
      // The key was not found
      return incStats(null);
    Object v = t.fValue;
    fTuple = null; // This effectively, atomically removes the tuple, making it available for GC
    return incStats(v);
  }

  /**
   * Returns one if the cache has a stored entry with a non-null key, else returns zero.
   * Therefore, it is possible to store a null key in the cache, but the size will be
   * returned as zero.  
   */ 
  @Override
  public int size() {
    Tuple t = fTuple;
    // A stored null key still reports zero, so size() cannot tell "empty" from "holds a null key";
    // keySet() can.
    if (t == null || t.fKey == null)
      return 0;
    return 1;
  }

  /**
   * Returns a 1-sized set containing the key in the cache or will return an empty set
   * iff the cache has not been loaded.  If the cached key is null, then a Set containing
   * a single null element is returned.
   */
  @Override
  public Set keySet() {
    HashSet set = new HashSet(1);
    Tuple t = fTuple;
    if (t != null)
      // This correctly returns a set with a single null element if the cached key is null
      set.add(t.fKey);
    return set;
  }

  /** Updates the internal metrics and returns the given answer */
  private final Object incStats(Object answer) {
    // Every get and remove lands here, so the query count covers both kinds of call.
    fQueries.incrementAndGet();
    if (answer == null) {
      fMiss.incrementAndGet();
      return null;
    }
    return answer;
  }

  /** {@inheritDoc} */
  @Override
  public void setName(String name) {
    fName = name;
  }

  /** Returns the informal name of this cache */
  public String getName() {
    return fName;
  }

  /** {@inheritDoc} */
  @Override
  public String getStats() {
    return getMetrics().toString();
  }

  /** Ignored since this is always size one, {@inheritDoc} */
  @Override
  public void setMaxSize(int maxSize) {}

  /** {@inheritDoc} */
  @Override
  public String getFlushStamp() {
    return fFlushStamp;
  }

  /** {@inheritDoc} */
  @Override
  public CacheMetrics getMetrics() {
    // Hits are derived as queries minus misses, e.g. 10 queries and 3 misses give 7 hits. Size and
    // max are always reported as 1, even when the cache is empty.
    CacheMetrics m =
        new CacheMetrics(fName, fQueries.longValue(), fQueries.longValue() - fMiss.longValue(), fMiss.longValue(),
            fFlushes.longValue(), fPuts.longValue());
    m.setSize(1);
    m.setMax(1);
    m.setTimer(fTimer);
    return m;
  }

  /** {@inheritDoc} */
  @Override
  public void clear() {
    // Quietly eliminate the current cached content, if any
    fTuple = null;
    fFlushes.incrementAndGet();
    // Only clear() regenerates the stamp; put and remove leave it unchanged.
    clearFlushStamp();
  }

  /**
   * For use by subclasses that need to be able to clear the flush stamp, aside from
   * the flush stamp generated during the object initialization
   */
  protected void clearFlushStamp() {
    fFlushStamp = Guid.generate(this);
  }

  /** {@inheritDoc} */
  @Override
  public CacheTimer getCacheTimer() {
    return fTimer;
  }

}
