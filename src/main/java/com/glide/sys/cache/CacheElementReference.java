package com.glide.sys.cache;

/**
 * A reference to a cache element by the {@link ICacheProvider} and an associated key
 */
public class CacheElementReference {

  /** The associated key for this cache element reference */
  private final Object fKey;

  /** The cache provider */
  private final ICacheProvider fCache;

  /**
   * The key may be null; the cache may not.
   */
  public CacheElementReference(ICacheProvider cache, Object key) {
    if (cache == null)
      throw new NullPointerException("cache");
    fKey = key;
    fCache = cache;
  }
  
  /** Returns the key associated with this cache element */
  public Object getKey() {
    return fKey;
  }

  /** Returns the associated cache provider */
  public ICacheProvider getCache() {
    return fCache;
  }

  /** Convenience for {@link ICacheProvider#put(Object, Object)} */
  public Object put(Object value) {
    return fCache.put(getKey(), value);
  }

  /** Convenience for {@link ICacheProvider#get(Object)} */
  public Object get() {
    return fCache.get(getKey());
  }

  /** Convenience for {@link ICacheProvider#remove(Object)} */
  public Object remove() {
    return fCache.remove(getKey());
  }
  
  /** Equivalent to {@link Object#hashCode()} applied to the internal key */
  @Override
  public int hashCode() {
    // The cache takes no part in the hash. This keeps hashCode consistent with equals, which
    // compares keys only.
    return fKey == null? 0 : fKey.hashCode();
  }
  
  /** Cache reference equality is simply defined as equality of the underlying keys */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof CacheElementReference))
      return false;
    CacheElementReference r = (CacheElementReference)obj;
    // References to different caches with equal keys are equal. Two null keys are equal through
    // the == test.
    return r.fKey == fKey || fKey != null && fKey.equals(r.fKey);
  }
  
  /** Rendered simply as the associated key */
  @Override
  public String toString() {
    // A null key renders as "null".
    return String.valueOf(fKey);
  }

}
