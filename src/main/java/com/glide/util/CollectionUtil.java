package com.glide.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains basic methods for manipulating and performing common
 * operations on java.util.Collection objects.
 * 
 * (e.g.; checking if empty, not empty, etc.)
 * 
 */
public class CollectionUtil {
	public static <T extends Comparable<? super T>>List<T> asSortedList(Collection<T> c) {
		if(c == null) 
			return new ArrayList<T>();
	  
		List<T> list = new ArrayList<T>(c);
		Collections.sort(list);
		return list;
	}
	
    public static boolean isEmpty(final Collection collection) {
        return (collection == null || collection.isEmpty());
    } // isEmpty()
    
    public static boolean isEmpty(final Map map) {
        return (map == null || map.isEmpty());
    } // isEmpty()
    
    public static boolean isNotEmpty(final Collection collection) {
        return (!isEmpty(collection));
    } // isNotEmpty()

    /**
     * Given a collection of Strings, this method will return
     * true if the collection contains the value supplied, ignoring
     * case.
     */
    public static boolean containsIgnoreCase(Collection<String> collection, String value) {
      for (String str : collection) {
        if(StringUtil.areEqualIgnoreCase(str, value)) {
          return true;
        }
      }
      return false;
    }

    /**
     * @param <T>
     * @param coll
     * @return coll if not null else an empty list
     */
    public static <T> List<T> ensureNeverNull(List<T> coll){
    	if(coll==null){
    		coll=Collections.<T>emptyList();
    	}
    	return coll;
    }

    /**
     * @param <T>
     * @param coll
     * @return coll if not null else an empty set
     */
    public static <T> Set<T> ensureNeverNull(Set<T> coll){
    	if(coll==null){
    		coll=Collections.<T>emptySet();
    	}
    	return coll;
    }

    /**
     * @param <K>
     * @param <V>
     * @param coll
     * @return coll if not null else an empty map
     */
    public static <K,V> Map<K,V> ensureNeverNull(Map<K,V> coll){
    	if(coll==null){
    		coll=Collections.<K,V>emptyMap();
    	}
    	return coll;
    }

}
