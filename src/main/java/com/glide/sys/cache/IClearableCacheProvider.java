/*
 * A cache provider that can also be emptied in one call, as LazyFlushCache does.
 */
package com.glide.sys.cache;

public interface IClearableCacheProvider extends ICacheProvider
 {
 void clear();
 }
