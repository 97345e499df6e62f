/*
 * Bounded cache of named lock tokens that will not evict a token still held by a thread. When the
 * eldest entry is in use, it removes the first free token in the cache's iteration order instead,
 * or lets the cache grow past its limit.
 */
package com.glide.lock;

import com.glide.sys.cache.LRUCache;
import com.glide.util.GlideProperty;
import com.glide.util.Log;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class JVMLockCache extends LRUCache {
    private static final long serialVersionUID = 4644537888991399920L;

    private static final GlideProperty DEBUG = new GlideProperty("glide.debug.lockcache", false);
    
    JVMLockCache(int aSize) {
        super(aSize);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry aMapEntry) {
        if (size()<=getMaxSize()) {
            return false;
        }
        JVMLockToken eldest = (JVMLockToken)aMapEntry.getValue();
        if (!eldest.isLocked()) {
            return super.removeEldestEntry(aMapEntry);
        } else {
            if (DEBUG.isTrue()) Log.info("Unable to remove eldest lock from cache (lock is in use): \"" + eldest.getName() + "\" - calculating oldest free lock to remove in list of size " + Integer.toString(size()));
        }
        
        // Example with a limit of 100: after an insert the size is 101. If at least 100 of those
        // tokens are free, the first free one is removed; otherwise nothing is removed and the
        // cache stays at 101 or more.
        List<JVMLockToken> freeTokens = getFreeTokens();
        if (freeTokens.size() < getMaxSize()) {
            return false;
        }
        
        Iterator<JVMLockToken> it = freeTokens.iterator();
        JVMLockToken oldestFreeToken;
        if ( it.hasNext() ) {
            oldestFreeToken = it.next(); 
        } else {
            return false;
        }
        if (DEBUG.isTrue()) Log.info("Removing oldest free lock token from cache (lock is not used): \"" + oldestFreeToken.getName() + "\"");
        // The method returns false after removing this token by hand, so the held eldest entry
        // stays in place.
        remove(oldestFreeToken.getName());
        oldestFreeToken.notifyFlush();
        incrementFlushed();
        return false;
    }
    
    private List<JVMLockToken> getFreeTokens() {
        List<JVMLockToken> oldestFreeTokens = Lists.newLinkedList();
        Iterator it = entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            JVMLockToken token = (JVMLockToken) e.getValue();
            if (!token.isLocked()) {
                oldestFreeTokens.add(token);
            }
        }
        return oldestFreeTokens;
    }

}
