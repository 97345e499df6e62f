/*
 * Checks that each cache evicts the entry its policy names and counts hits and evictions in its
 * metrics. The LRU test also checks that a copy made with the copy constructor keeps the recency
 * order and evicts on its own. The concurrent test runs one access sequence on an LRU and an LFU
 * cache, so only the eviction policy differs between them.
 */
package com.glide.sys.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * S5: the caches evict as their names say, and count it in their metrics.
 */
class CacheJobsTest {

	@Test
	void lruCacheAndItsCopyEvictTheLeastRecentlyRead() {
		LRUCache cache = new LRUCache(2);
		cache.setName("s5.lru");
		cache.put("a", 1);
		cache.put("b", 2);
		// Reading a makes b the least recently used, so putting c into the full cache evicts b.
		cache.get("a");
		cache.put("c", 3);
		assertEquals(Set.of("a", "c"), cache.keySet());

		LRUCache copy = new LRUCache(cache);
		// The copy holds a and c, with c read most recently. Reading a in the copy makes c the
		// oldest, so putting d evicts c.
		copy.get("a");
		copy.put("d", 4);
		assertEquals(Set.of("a", "d"), copy.keySet());

		// These metrics belong to the original cache only: one eviction (b), one hit (the read of
		// a) and two entries. The reads and evictions made in the copy are not counted here.
		CacheMetrics m = cache.getMetrics();
		assertEquals(1, m.getFlushed());
		assertEquals(1, m.getHits());
		assertEquals(2, m.getSize());
	}

	@Test
	void concurrentCachesEvictByRecencyOrFrequency() {
		ConcurrentLRUCache lru = new ConcurrentLRUCache(2, 0);
		ConcurrentLFUCache lfu = new ConcurrentLFUCache();
		lfu.setMaxSize(2, 0);
		lfu.setName("s5.lfu");
		// In this sequence a is read twice and b once, with b read last. Putting c into a cache of
		// two then evicts a under LRU (least recent) and b under LFU (fewest reads).
		for (ConcurrentLRUCache c : new ConcurrentLRUCache[] { lru, lfu }) {
			c.put("a", 1);
			c.put("b", 2);
			c.get("a");
			c.get("a");
			c.get("b");
			c.put("c", 3);
		}
		assertEquals(Set.of("b", "c"), lru.keySet());
		assertEquals(Set.of("a", "c"), lfu.keySet());
		CacheMetrics m = lfu.getMetrics();
		assertEquals(1, m.getFlushed());
		// The three hits are the three reads of existing keys made on the LFU cache.
		assertEquals(3, m.getHits());
	}
}
