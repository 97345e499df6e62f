package com.glide.sys.cache;

import com.google.common.collect.ComparisonChain;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A subclass of {@code ConcurrentLRUCache} that counts how many times each value was accessed and, on eviction,
 * removes the least frequently used values first, breaking ties by the last access time.
 */
public class ConcurrentLFUCache extends ConcurrentLRUCache {

  /**
   * An EvictionKey that does not simply consider the last access time as measured by nanosecond counts, but also the
   * number of hits this object received in cache since the last time it was loaded. The actual comparator iterates over
   * the access counts first, followed by the last access time.
   */
  protected static class LFUKey extends EvictionKey {

    /**
     * This is a snapshot taken when the key is built. Later accesses do not reorder a heap that
     * already holds it.
     */
    final long fAccessCount;

    LFUKey(Object key, ValueNode node) {
      super(key, node);
      // The cast relies on makeValueNode returning an LFUNode for every entry in this cache.
      fAccessCount = ((LFUNode) node).getAccessCount();
    }

    public int compareTo(EvictionKey otherKey) {
      // A plain EvictionKey always sorts before an LFUKey, so it would be evicted first.
      if (!(otherKey instanceof LFUKey))
        return 1;
      LFUKey other = (LFUKey) otherKey;
      // Fewer accesses are evicted first, and ties go to the older access. Expired values report a
      // count of 0 and a time of 0, so they go first.
      return ComparisonChain.start().compare(fAccessCount, other.fAccessCount)
          .compare(fAccessTime, other.fAccessTime).result();
    }
  }

  /**
   * A simple augmentation of the {@link ValueNode} that keeps track of access counts after instantiation. The
   * {@code getAccessCount()} method returns the access count depending on the expired status of the underlying value.
   */
  protected static class LFUNode extends ValueNode {

    /** How many times the associated value has been accessed */
    private AtomicLong fAccessCount = new AtomicLong(1);

    /**
     * The count starts at 1, so creation counts as the first access.
     */
    LFUNode(Object value) {
      super(value);
    }

    /**
     * Increments the access count as well as the access time
     */
    void recordAccess() {
      super.recordAccess();
      fAccessCount.incrementAndGet();
    }

    /**
     * Returns the access count as long if the underlying value is has not expired, or zero if it has
     */
    long getAccessCount() {
      return isExpired() ? 0 : fAccessCount.get();
    }
  }

  @Override
  protected EvictionKey makeEvictionKey(Object key, ValueNode node) {
    return new LFUKey(key, node);
  }

  /** {@inheritDoc} */
  @Override
  protected LFUNode makeValueNode(Object value) {
    return new LFUNode(value);
  }

}
