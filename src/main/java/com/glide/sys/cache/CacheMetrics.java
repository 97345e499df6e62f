package com.glide.sys.cache;

import java.text.NumberFormat;

/**
 * A container class that aggregates the metrics for a local cache.
 */
public class CacheMetrics implements Cloneable, Comparable {

  /** The number of cache flushes */
  private long fFlushed;

  /** The name of the associated cache */
  private String fName;

  /** The queries against this cache */
  private long fQueries;

  /** The cache hits */
  private long fHits;

  /** The cache misses */
  private long fMiss;

  /** The number of cache reclaims */
  private long fReclaims;

  /** The size at which this cache will be flushed */
  private int fMax;

  /** The current number of element in this cache */
  private int fSize;

  /** The maximum size of the cache in bytes */
  private long fMaxSizeBytes;

  /** The size of the cache in bytes */
  private long fSizeBytes;

  /** An optional comment regarding this cache. */
  private String fComment;

  /** If true, then this cache is intended to be size-limited by a number of bytes and not element count. */
  private boolean fSizeLimited;

  /** The cache puts */
  private long fPuts;

  /** Encapsulated cache timing information; optional. */
  private CacheTimer fTimer;

  /** {@inheritDoc} */
  @Override
  protected Object clone() {
    // The copy is shallow, so it shares the same CacheTimer with the original. The null branch
    // cannot be reached because this class implements Cloneable.
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * @param name The informal name of the associated {@code CacheMetrics} instance.
   */
  CacheMetrics(String name) {
    fName = name;
  }

  /**
   * Reclaims, size, max, byte sizes and comment keep their zero or null defaults.
   */
  CacheMetrics(String name, long queries, long hits, long miss, long flushes, long puts) {
    this(name, queries, hits, miss);
    fFlushed = flushes;
    fPuts = puts;
  }

  /**
   * Hits are taken as given, not derived, so a caller can pass values where hits + misses !=
   * queries.
   */
  CacheMetrics(String name, long queries, long hits, long miss) {
    fQueries = queries;
    fHits = hits;
    fMiss = miss;
    fName = name;
  }

  /** Returns the informal name of this cache */
  public String getName() {
    return fName;
  }

  /** Returns the number of cache flushes */
  public long getFlushed() {
    return fFlushed;
  }

  /** Returns the cache hits */
  public long getHits() {
    return fHits;
  }

  /** Returns the cache misses */
  public long getMiss() {
    return fMiss;
  }

  /** The number of cache queries */
  public long getQueries() {
    return fQueries;
  }

  /** The number of cache reclaims */
  public long getReclaims() {
    return fReclaims;
  }

  /**
   * Returns the size at which this cache will be flushed.
   */
  public long getMax() {
    // The value is stored as an int but returned widened to long.
    return fMax;
  }

  /**
   * Returns the size of the cache.
   * 
   * @return the current number of element in this cache
   */
  public int getSize() {
    return fSize;
  }

  /**
   * Returns the maximum size (in bytes) to which the cache was set, if the cache is defined as size-limited.
   * 
   * @see #getSizeBytes()
   */
  public long getMaxSizeBytes() {
    return fMaxSizeBytes;
  }

  /**
   * Returns the optional size of the cache in bytes.
   * 
   * @see #getMaxSizeBytes()
   */
  public long getSizeBytes() {
    return fSizeBytes;
  }

  /**
   * An optional comment regarding this cache.
   */
  public String getComment() {
    return fComment;
  }

  /**
   * Returns true if this cache is intended to be size-limited by a number of bytes (as opposed to a number of
   * elements).
   */
  public boolean isSizeLimited() {
    return fSizeLimited;
  }

  /** Set the number of cache reclaims */
  void setReclaims(int reclaims) {
    // Reclaims are set from an int even though they are stored and read as a long.
    fReclaims = reclaims;
  }

  /** Sets the size at which this cache will be flushed */
  public void setMax(int max) {
    fMax = max;
  }

  /** Sets the the current number of element in this cache */
  public void setSize(int size) {
    fSize = size;
  }

  /**
   * If true, then this cache is intended to be size-limited by a number of bytes. If false, it is limited by a number
   * of elements.
   */
  public void setSizeLimited(boolean sizeLimited) {
    fSizeLimited = sizeLimited;
  }

  /** Optional. Sets a comment regarding this cache. */
  void setComment(String comment) {
    fComment = comment;
  }

  /** Increments the number of cache flushes by one */
  public final void incrementFlushed() {
    // All increments here are plain ++ with no synchronization. Threads that share one instance
    // must coordinate their updates themselves.
    fFlushed++;
  }

  /** Returns the cache puts */
  public long getPuts() {
    return fPuts;
  }

  /**
   * Returns the optional {@code CacheTimer} for this cache
   */
  public CacheTimer getTimer() {
    return fTimer;
  }

  /** Increments the queries and misses by one */
  final void incrementQueryMiss() {
    fQueries++;
    fMiss++;
  }

  /** Increments the queries and hits by one */
  final void incrementQueryHit() {
    fQueries++;
    fHits++;
  }

  /** Increments the queries by one */
  final void incrementQueries() {
    fQueries++;
  }

  /** Increments the hits by one */
  final void incrementHits() {
    fHits++;
  }

  /** Increments the misses by one */
  final void incrementMiss() {
    fMiss++;
  }

  /** Increments the puts by one */
  final void incrementPuts() {
    fPuts++;
  }

  /** Sets the timer associated with this metrics object */
  final void setTimer(CacheTimer timer) {
    fTimer = timer;
  }

  /** Increments the running cache load time */
  final void incrementLoadTime(long time) {
    // The timer is created lazily on the first recorded load. Before that, getTimer() returns null
    // unless setTimer was called.
    if (fTimer == null) {
      fTimer = new CacheTimer();
    }
    fTimer.incrementLoadTime(time);
  }

  /** Increments the running cache load time along with the time spent on SQL processing */
  final void incrementLoadTimeWithSQLTime(long time, long sqlTime) {
    if (fTimer == null) {
      fTimer = new CacheTimer();
    }
    fTimer.incrementLoadTime(time, sqlTime);
  }

  /** Sets the name of this cache */
  public void setName(String name) {
    fName = name;
  }

  /**
   * An optional setter method for the cache largest allowed size.
   */
  public void setMaxSizeBytes(long size) {
    fMaxSizeBytes = size;
  }

  /**
   * An optional setter method for resetting the cache size to reflect the actual number of bytes associated with the
   * cache.
   */
  public void setSizeBytes(long size) {
    fSizeBytes = size;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    // Reclaims, byte sizes, comment and timer are left out of the text. Numbers use default-locale
    // grouping, e.g. 1234567 may render as "1,234,567".
    NumberFormat nf = NumberFormat.getInstance();
    String answer =
        "name: \"" + fName + "\", max: " + nf.format(fMax) + ", size: " + nf.format(fSize) + ", seeks: "
            + nf.format(fQueries) + ", hits: " + nf.format(fHits) + ", misses: " + nf.format(fMiss) + ", flushed: "
            + nf.format(fFlushed) + ", puts: " + nf.format(fPuts);
    return answer;
  }

  /** Compares by name */
  @Override
  public int compareTo(Object other) {
    if (!(other instanceof CacheMetrics))
      return -1;
    // A null name on this instance always compares as greater. When this name is non-null, the
    // other name must be non-null too.
    if (fName == null)
      return 1;
    CacheMetrics m = (CacheMetrics) other;
    return fName.compareTo(m.fName);
  }

}
