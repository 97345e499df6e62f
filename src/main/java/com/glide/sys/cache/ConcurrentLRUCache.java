package com.glide.sys.cache;

import com.glide.util.GlideProperties;
import com.glide.util.GlideProperty;
import com.glide.util.Guid;
import com.glide.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A size-limited cache that is thread-safe, does not block on get/put/remove operations, and evicts elements in
 * approximate LRU order once the number of elements reaches the preset maximum size plus a margin.
 * <p>
 * Internally, the class holds a ConcurrentHashMap whose values hold the stored object (fValue) and the time of last
 * use (fAccessTime) in nanoseconds. When eviction is needed, a {@link PriorityQueue} of eviction keys ordered by last
 * use is built under a lock, and entries are removed until the map is below the maximum size. Metrics are kept in the
 * {@link CacheMetricsManager} under the name of this cache.
 */
public class ConcurrentLRUCache implements IClearableCacheProvider {

  private static final String UNNAMED = "*Unnamed*";
  /**
   * The value is a whole percent of maxSize, read by setMaxSize(int), with a default of 10.
   */
  private static final String MARGIN_PERCENTAGE = "glide.sys.shared_lru_cache.margin.pct";

  /** True if we want to dump debugging info about eviction */
  private static GlideProperty DEBUG = new GlideProperty("glide.debug.cache");

  /** A dummy object to encode null keys */
  private static final Object NULL_KEY = new Object();

  /** The actual map where values are put and retrieved */
  private final Map<Object, ValueNode> fMap = new ConcurrentHashMap<>();

  /** The maximum size of this cache */
  private int fMaxSize;

  /** Maintains a separate monitor for any synchronized calls associated with eviction */
  private final Object fEvictMonitor = new Object();

  /** The margin above the max size that allows the cache to grow before eviction */
  private int fMargin;

  /** The informal name of this cache */
  private String fName = UNNAMED;

  /** The flush stamp */
  private String fFlushStamp;

  /** Set to true if a null key was ever referenced */
  private boolean fHasNullKey;

  /**
   * An eviction candidate holding the key and its access time
   */
  static protected class EvictionKey implements Comparable<EvictionKey> {

    final Object fKey;
    final long fAccessTime;

    /**
     * Constructor noting the access time in nanoseconds
     */
    EvictionKey(Object key, ValueNode node) {
      fKey = key;
      fAccessTime = node.getAccessTime();
    }

    /**
     * Key comparison based on the access time (useful for eviction)
     */
    public int compareTo(EvictionKey other) {
      return Long.compare(fAccessTime, other.fAccessTime);
    }
  }

  /**
   * A underlying representation of the cached value that keeps track of the access time
   */
  protected static class ValueNode {

    Object fValue;
    private volatile long fAccessTime;

    ValueNode(Object value) {
      fValue = value;
      fAccessTime = System.nanoTime();
    }

    /**
     * Returns the access time as a long if the underlying value has not expired, or zero if it has.
     */
    long getAccessTime() {
      return isExpired() ? 0 : fAccessTime;
    }

    /**
     * Returns true if the underlying value is an instance of {@link IExpiringCacheEntry} and has expired, or else
     * returns false if the value is inexpiring or still considered alive.
     */
    boolean isExpired() {
      return fValue instanceof IExpiringCacheEntry && ((IExpiringCacheEntry) fValue).isExpired();
    }

    /**
     * Calls {@code System.nanoTime()} to determine the current access time for this value
     */
    void recordAccess() {
      fAccessTime = System.nanoTime();
    }
  }

  /**
   * Default contructor for the cache; defaults to a maximum of 10 elements
   */
  public ConcurrentLRUCache() {
    this(10);
  }

  /**
   * Constructs an instance of this cache with the specified size
   */
  public ConcurrentLRUCache(int maxSize) {
    setMaxSize(maxSize);
  }

  /**
   * Constructs an instance of this cache with the specified maximum size and margin
   */
  public ConcurrentLRUCache(int maxSize, int margin) {
    setMaxSize(maxSize, margin);
  }

  /** {@inheritDoc} */
  @Override
  public void initialize() {
    fFlushStamp = Guid.generate(this);
  }

  /**
   * Optionally overridden method to customize the creation of a {@code ValueNode} to facilitate LRU administration of
   * objects in this cache.
   * 
   * @param value The potentially-null value to be wrapped by the node
   * @return the non-null instance wrapping {@code value}
   */
  protected ValueNode makeValueNode(Object value) {
    return new ValueNode(value);
  }

  /**
   * Attempts to put the associated key/value pair into the cache, potentially initiates a synchronized LRU cache
   * eviction operation, and returns the previous value associated with the key.
   * 
   * @return the previous unexpired value for the key, or null if there was none
   */
  @Override
  public Object put(Object key, Object value) {
    if (null == key) {
      // Null keys are stored under NULL_KEY because ConcurrentHashMap rejects null keys. The flag
      // tells keySet() to map NULL_KEY back to null.
      fHasNullKey = true;
      key = NULL_KEY;
    }
    // Eviction runs before the insert, so a put that only replaces an existing key can still
    // trigger it.
    evictIfNecessary();
    ValueNode existing = fMap.put(key, makeValueNode(value));
    // An expired previous value is reported as absent. Otherwise the displaced node's access is
    // recorded before its value is returned.
    if (null == existing || existing.isExpired())
      return null;
    existing.recordAccess();
    return existing.fValue;
  }

  /** Returns true if the eviction set should be constructed because we've reached {@code maxSize + margin} */
  private boolean needEviction() {
    // For example, with maxSize 100 and margin 10, eviction starts once 110 entries are present.
    return size() >= fMaxSize + fMargin;
  }

  /**
   * Optionally overridden factory method for the creation of an eviction key for a value node in the underlying map.
   */
  protected EvictionKey makeEvictionKey(Object key, ValueNode node) {
    return new EvictionKey(key, node);
  }

  /** Entries are evicted based on the LRU policy, stopping once the map size is below the max cache size */
  private void evictIfNecessary() {
    if (!needEviction())
      return;
    // The check is repeated under the monitor so that only one thread builds the heap. Threads
    // waiting on the monitor return once the first has trimmed the map.
    synchronized (fEvictMonitor) {
      if (!needEviction())
        return;
      // The heap is a snapshot. Entries put after this point are not candidates, so polling can
      // run dry while concurrent puts keep the size up; the loop then returns.
      PriorityQueue<EvictionKey> minheap = new PriorityQueue<>(fMap.size());
      // construct the LRU elements to evict
      List<EvictionKey> evictionKeys =
          fMap.entrySet().stream().map(it -> makeEvictionKey(it.getKey(), it.getValue())).collect(Collectors.toList());
      minheap.addAll(evictionKeys);
      // Uses the current max size, but does not take the margin into account
      while (fMap.size() >= fMaxSize) {
        EvictionKey lru = minheap.poll();
        if (null == lru)
          return;
        evict(lru.fKey);
      }
    }
  }

  /**
   * Removes the key from the map and notifies {@link #evict(Object, Object)} if a value was present
   */
  private void evict(Object lru) {
    ValueNode node = fMap.remove(lru);
    // The entry may already have been removed by another thread. In that case no listener is
    // notified and no flush is counted.
    if (null == node)
      return;
    evict(lru, node.fValue);
  }

  /**
   * Invokes {@code notifyFlush()} on the specified value if it is an {@code ICacheListener}
   * and updates cache eviction metrics.
   */
  protected void evict(Object key, Object value) {
    // This is reached only for entries evicted for size, never from remove() or clear().
    if (DEBUG.isTrue()) {
      Log.infoNoBroadcast("Removed eldest element from cache: \"" + fName + "\" - Key being flushed is: " + key);
    }
    if (value instanceof ICacheListener)
      ((ICacheListener) value).notifyFlush();
    CacheMetricsManager.incrementFlushed(fName);
  }

  /** Expired values are treated as missing; stats are updated and the access time is recorded for found values. */
  @Override
  public Object get(Object key) {
    if (null == key) {
      key = NULL_KEY;
    }
    ValueNode result = fMap.get(key);
    // Expired entries stay in the map and count toward size() until they are replaced or evicted.
    if (null != result && result.isExpired()) {
      result = null;
    }
    // For a null lookup, the key passed to the stats is NULL_KEY, not null.
    incStats(result, key);
    if (null == result)
      return null;
    // Only a hit refreshes the access time that eviction ordering uses.
    result.recordAccess();
    return result.fValue;
  }

  /** {@inheritDoc} */
  @Override
  public void clear() {
    // Clearing neither counts flushes nor notifies ICacheListener values. It does regenerate the
    // flush stamp through initialize().
    fMap.clear();
    fHasNullKey = false; // reset null check
    initialize();
  }

  /** {@inheritDoc} */
  @Override
  public Object remove(Object key) {
    if (null == key) {
      key = NULL_KEY;
    }
    ValueNode result = fMap.remove(key);
    // remove() counts toward query/miss stats and returns the value without checking whether it
    // has expired.
    incStats(result, key);
    return null == result ? null : result.fValue;
  }

  @Override
  public int size() {
    return fMap.size();
  }

  /** Returns the set of keys in this cache, replacing {@link #NULL_KEY} with a null value if necessary */
  @Override
  public Set keySet() {
    if (fHasNullKey) {
      // This builds a copy with NULL_KEY mapped back to null. The flag stays set after the null
      // key is removed, until clear().
      return fMap.keySet().stream().map(k -> NULL_KEY == k ? null : k).collect(Collectors.toSet());
    }
    // Without a null key ever stored, this is the map's live key view.
    return fMap.keySet();
  }

  public Collection values() {
    // This returns a copied list that includes expired values.
    return fMap.values().stream().map(node -> node.fValue).collect(Collectors.toList());
  }

  /** {@inheritDoc} */
  @Override
  public void setName(String name) {
    // Metrics are kept by name, so stats after a rename go to a different entry. Caches that share
    // a name share their metrics.
    fName = name;
  }

  /** Returns the metric stats of this cache */
  @Override
  public String getStats() {
    return getMetrics().toString();
  }

  /**
   * Calls {@link #setMaxSize(int, int)} with the specified value and an eviction margin based on {@link #MARGIN_PERCENTAGE}
   */
  @Override
  public void setMaxSize(int maxSize) {
    if (maxSize <= 0) {
      // A non-positive size becomes 1 so the precondition in setMaxSize(int, int) holds.
      maxSize = 1;
    }

    double fraction = GlideProperties.getInt(MARGIN_PERCENTAGE, 10) / 100d;
    // The margin is truncated, e.g. 10% of 25 is 2.5, which becomes 2. Any maxSize below 10 gets a
    // margin of 0 at the default rate.
    int margin = (int) (fraction * maxSize);
    setMaxSize(maxSize, margin);
  }

  /**
   * Sets the maximum size of this cache and the margin of element entries over and above {@code maxSize} that this
   * cache can hold before eviction starts.
   */
  public void setMaxSize(int maxSize, int margin) {
    Preconditions.checkArgument(maxSize > 0, maxSize + " > 0");
    Preconditions.checkArgument(margin >= 0, margin + " >= 0");
    fMaxSize = maxSize;
    fMargin = margin;
  }

  public int getMaxSize() {
    return fMaxSize;
  }

  /**
   * The flush stamp of this cache, generated by {@link #initialize()}.
   */
  @Override
  public String getFlushStamp() {
    // This is null until initialize() is called, since no constructor calls it.
    return fFlushStamp;
  }

  /**
   * Updates cache statistics
   * 
   * @param answer The value returned from the cache, or null on a miss
   * @param key the optional element key
   */
  protected void incStats(Object answer, Object key) {
    if (answer == null) {
      CacheMetricsManager.incrementQueryMiss(fName, key);
    } else {
      CacheMetricsManager.incrementQueryHit(fName);
    }
  }

  /** Returns the current set of cache metrics, after updating them with local information */
  @Override
  public CacheMetrics getMetrics() {
    // The size and max are set on a copy, so the shared metrics for this name keep their own
    // sizing values.
    CacheMetrics m = CacheMetricsManager.getMetricsByName(fName);
    m.setSize(size());
    m.setMax(fMaxSize);
    return m;
  }

}
