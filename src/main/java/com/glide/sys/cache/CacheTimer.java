package com.glide.sys.cache;

/**
 * Encapsulated information about performance
 * and diagnostic times.
 */
public final class CacheTimer {

  /** The number of times this timer has been invoked */
  private int fCount;

  /** A running, cumulative timing in milliseconds for load time */
  private long fTime;

  /** A running, cumulative timing for SQL processing for the load time */
  private long fSQLTime;

  /** Public default constructor */
  public CacheTimer() { }

  /**
   * Increments the cache load time; each invocation is assumed to have added a single
   * event to the count metric as well as some non-negative number of millisecond time.
   * 
   * @param time A non-negative timing value in milliseconds to be added to the total load time.
   */
  public final void incrementLoadTime(long time) {
    // Nothing here is synchronized, so concurrent callers must coordinate their updates. The count
    // is an int while the times are longs.
    fCount++;
    fTime += time;
  }

  /**
   * Increments the cache load time along with the SQL time by a single timing
   * observation; each invocation adds a single count observation and increments the
   * specified total timing.
   * 
   * @param time The non-negative, accumulated time in milliseconds utilized in lieu of (or prior to)  a cache load
   * @param sqlTime The non-negative, accumulated time in milliseconds utilized for any SQL queries.
   */
  public final void incrementLoadTime(long time, long sqlTime) {
    fCount++;
    fTime += time;
    // SQL time is kept as its own total; it is not added into fTime.
    fSQLTime += sqlTime;
  }

  /**
   * Returns the number of times an event has been counted by this instance.
   */
  public final int count() {
    return fCount;
  }

  /**
   * Returns the total overhead due to cache load time in milliseconds for
   * one or more events, accrued using {@link #incrementLoadTime(long, long)} or {@link #incrementLoadTime(long)}
   */
  public final long timeMillis() {
    // avgTimeMillis is this total divided by count and then rounded, e.g. 5 ms over 2 events gives
    // 2.5, which rounds to 3.
    return fTime;
  }


  /**
   * Returns the average of the total overhead due to cache load time in milliseconds for
   * one or more events, accrued using {@link #incrementLoadTime(long, long)} or {@link #incrementLoadTime(long)}
   */
  public final long avgTimeMillis() {
    // Guards against division by zero when nothing has been counted yet
    return Math.round(fTime / (1.0 * Math.max(fCount, 1)));
  }

  /**
   * Returns the total overhead due to SQL processing in milliseconds
   */
  public final long sqlTimeMillis() {
    return fSQLTime;
  }

  /**
   * Returns the average of the total overhead due to SQL processing in milliseconds
   */
  public final long avgSQLTimeMillis() {
    // Guards against division by zero when nothing has been counted yet
    return Math.round(fSQLTime / (1.0 * Math.max(fCount, 1)));
  }

}
