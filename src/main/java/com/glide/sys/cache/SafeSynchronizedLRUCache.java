/*
 * Wraps a private LRUCache so callers reach it only through methods that lock this wrapper.
 * Copying goes through a locked clone, and equals clones the other cache before locking itself, so
 * only one lock is held at a time and two instances comparing each other cannot deadlock.
 */
package com.glide.sys.cache;

/*
   Safe Cache class.  This cache class holds an LRUCache but does not
   expose it to the wild; every access is synchronized on this object.
*/

public class SafeSynchronizedLRUCache
   {
   private final LRUCache fCache;

   public SafeSynchronizedLRUCache(int initialCapacity)
      {
      // Capacity doubles as the LRU maximum, so the least recently accessed entry is evicted once
      // the size exceeds initialCapacity.
      fCache = new LRUCache(initialCapacity, 0.75f);
      }

   public SafeSynchronizedLRUCache(SafeSynchronizedLRUCache safeCache)
      {
      // The clone is taken under the source's lock; later puts on either cache do not affect the
      // other, though the key and value objects themselves are shared.
      fCache = safeCache.getCloneOfLRUCache();
      }
      
   public synchronized void put(Object aKey, Object aObject)
      {
      fCache.put(aKey, aObject);
      }

   public synchronized boolean containsKey(Object aKey)
      {
      return fCache.containsKey(aKey);
      }

   public synchronized Object get(Object aKey)
      {
      // LRUCache.get reorders the access list and may remove an expired entry, which is why even
      // reads need the lock.
      return fCache.get(aKey);
      }

   public synchronized Object remove(Object aKey)
      {
      return fCache.remove(aKey);
      }

   public synchronized int size()
      {
      return fCache.size();
      }

   private synchronized LRUCache getCloneOfLRUCache()
      {
      return (LRUCache)fCache.clone();
      }

   /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   public int hashCode()
      {
      int hashCode;
      synchronized(this)
         {
         hashCode = fCache.hashCode();
         }
      return hashCode;
      }

   /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   public boolean equals(Object obj)
      {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      final SafeSynchronizedLRUCache other = (SafeSynchronizedLRUCache) obj;
      final LRUCache otherCache = other.getCloneOfLRUCache();
      synchronized(this)
         {
         return fCache.equals(otherCache);
         }
      }
   }
