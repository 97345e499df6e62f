package com.glide.sys.cache;

import com.glide.util.GlideProperties;
import com.glide.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Manages cache metrics by cache name, so that metrics recorded in other contexts (such as in another thread) can be
 * referenced. Caches with the same name share the same metrics. Apart from the sizing methods, values are only
 * changed through increment methods.
 */
public class CacheMetricsManager {

  /**
   * The subdirectory of glide.home where printTimeHash writes its CSV files.
   */
  private static final String UPDATE = "update";
  /**
   * Key is the name of the cache, value is the {@link CacheMetrics} instance for that cache
   */
  private static ConcurrentHashMap<String, CacheMetrics> fCacheMetrics = new ConcurrentHashMap<>();

  /**
   * Returns a copy of the {@link CacheMetrics} with the specified name
   */
  public static CacheMetrics getMetricsByName(String name) {
    // Callers get a copy, so setSize/setMax on it do not touch the shared entry. The CacheTimer is
    // still shared because the clone is shallow.
    return getMetricsByName(name, true);
  }

  public static Set<String> keySet() {
    // This is a live view of the map's keys, not a snapshot.
    return fCacheMetrics.keySet();
  }

  /**
   * With clone == false, the shared instance is returned and the increment methods change it in
   * place.
   */
  private static CacheMetrics getMetricsByName(String name, boolean clone) {
    CacheMetrics metrics = fCacheMetrics.get(name);
    if (metrics == null) {
      // this is a new name, just lazy initialize a new metrics object
      metrics = new CacheMetrics(name);

      // We add all except the *Unnamed* cache; its metrics are not kept in the map.
      if (!"*Unnamed*".equals(name)) {
        // For "*Unnamed*" a fresh object is made on every call. Its increments are therefore
        // discarded, and reads of that name always show zeros.
        CacheMetrics existing = fCacheMetrics.putIfAbsent(name, metrics);
        if (existing != null) {
          metrics = existing;
        }
      }
    }

    return clone ? (CacheMetrics) metrics.clone() : metrics;
  }

  /** Resets the sizing information of the metrics with the specified name */
  protected static void clearMetricsFromCache(String name) {
    // Query, hit, miss, put and flush counters are kept; only the sizing fields are reset.
    CacheMetrics metrics = getMetricsByName(name, false);
    metrics.setSize(0);
    metrics.setMax(0);
    metrics.setComment(null);
    metrics.setMaxSizeBytes(0);
    metrics.setSizeBytes(0);
  }

  /** Increments the number of element flush operations */
  protected static void incrementFlushed(String name) {
    CacheMetrics metrics = getMetricsByName(name, false);
    metrics.incrementFlushed();
  }

  /**
   * Increments the number of unsuccessful element access operations
   * 
   * @param name The name of the cache
   * @param key the optional element key
   */
  public static void incrementMiss(String name, Object key) {
    CacheMetrics metrics = getMetricsByName(name, false);
    metrics.incrementMiss();
  }

  /** Increments the count of cache hits */
  public static void incrementHits(String name) {
    CacheMetrics metrics = getMetricsByName(name, false);
    metrics.incrementHits();
  }

  /**
   * Convenience method for a combined single miss operation.
   */
  public static void incrementQueryMiss(String name, Object key) {
    CacheMetrics metrics = getMetricsByName(name, false);
    metrics.incrementQueryMiss();
  }

  /**
   * Convenience method for a combined single hit operation.
   */
  public static void incrementQueryHit(String name) {
    CacheMetrics metrics = getMetricsByName(name, false);
    metrics.incrementQueryHit();
  }

  /**
   * Explicit allowed convenience method for incrementing queries. In most cases, callers should use
   * {@link #incrementQueryHit(String)} or {@link #incrementQueryMiss(String, Object)}.
   */
  protected static void incrementQueries(String name) {
    CacheMetrics metrics = getMetricsByName(name, false);
    metrics.incrementQueries();
  }

  /** Increments the count of cache put operations */
  public static void incrementPuts(String name, Object key) {
    CacheMetrics metrics = getMetricsByName(name, false);
    metrics.incrementPuts();
  }

  /**
   * Optionally increments the time consumed by a particular local cache load operation.
   */
  protected static void incrementLoadTime(String name, long time) {
    CacheMetrics metrics = getMetricsByName(name, false);
    metrics.incrementLoadTime(time);
  }

  /**
   * Optionally increments the time consumed by a particular local cache load operation, along with the amount of time
   * spent dealing with SQL.
   */
  protected static void incrementLoadTimeWithSQLTime(String name, long time, long sqlTime) {
    CacheMetrics metrics = getMetricsByName(name, false);
    metrics.incrementLoadTimeWithSQLTime(time, sqlTime);
  }

  /** Writes the recorded cache metrics to a new CSV file in the update directory */
  public static void printTimeHash(String prefix) {
    try {
      Set<Map.Entry<String, CacheMetrics>> entries = fCacheMetrics.entrySet();
      // The random 9-letter suffix gives each dump its own file. A missing directory makes
      // createNewFile throw, and the catch below logs that.
      File output = new File(getUpdateDirectory(), prefix + RandomStringUtils.randomAlphabetic(9) + ".csv");
      // This returns false when a file with that name already exists.
      boolean created = output.createNewFile();
      if (!created) {
        Log.error("Unable to find update directory in order to print cache dump");
        return;
      }

      try (FileOutputStream fo = new FileOutputStream(output)) {
      for (Map.Entry<String, CacheMetrics> entry : entries) {
        CacheMetrics metrics = entry.getValue();
        long puts = metrics.getPuts();
        long miss = metrics.getMiss();
        // Skip entries with exactly one put and one miss
        if (!((puts == 1) && (miss == 1))) {
          // Commas in the key are replaced with a caret to keep the CSV columns intact
          String printFriendlyKey = entry.getKey().replace(',', '^');
          // Columns are name, misses, puts, queries, flushed, reclaims, size, max, sizeBytes,
          // maxSizeBytes. No header row is written.
          String str =
              printFriendlyKey + "," + metrics.getMiss() + "," + puts + "," + metrics.getQueries() + ","
                  + metrics.getFlushed() + "," + metrics.getReclaims() + "," + metrics.getSize() + ","
                  + metrics.getMax() + "," + metrics.getSizeBytes() + "," + metrics.getMaxSizeBytes() + "\n";
          // getBytes() encodes with the platform default charset.
          fo.write(str.getBytes());
        }

      }

      fo.flush();
      }
    } catch (Exception ee) {
      Log.error("Unable to print cache dump");
    }

  }

  public static File getUpdateDirectory() {
    return new File(GlideProperties.get("glide.home"), UPDATE);
  }
}
