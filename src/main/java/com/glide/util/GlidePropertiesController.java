package com.glide.util;

import com.glide.security.CryptoService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This classes handles functions to manage the properties for Glide
 */
public class GlidePropertiesController {

	//Used to mask password values in property dumps
	private static final String MASKED_PASSWORD = "******";
	/**
	 * The match is case-insensitive. Any key containing "password", such as "db.Password.main",
	 * has its value masked in dumps.
	 */
	private static final String PASSWORD        = "password";
	
	/**
	 * A cache key is the prefix plus the match string. For example, "swm" with "glide.ui." gives
	 * "swmglide.ui.".
	 */
	public static final String COLLECTION_KEY_STARTS_WITH_MAP_STRIPPED    = "swms";
	public static final String COLLECTION_KEY_STARTS_WITH_MAP	   		  = "swm";
	public static final String COLLECTION_KEY_ENDS_WITH_MAP	   		      = "ewm";

	/** This is THE Property object where all the GlideProperties are stored */
	private ConcurrentHashMap<String,String> fProperties 			            = new ConcurrentHashMap<String,String>();

	// property change listeners.  The value of the map is always null...we are using a WeakHashMap as a Set.
	private Map<String, WeakHashMap<IPropertyChangeListener, Object>> fChangeListeners = Maps.newHashMap();
	
	public boolean isDefined(String property) {
		// No stored value is ever null, so this is the same as asking whether the key is present.
		return null != fProperties.get(property);
	}
	
	/**
	 * Get a property, if the property is not defined, then
	 * return the given default value
	 * @param property
	 * @param defaultValue
	 * @return
	 */
	public String getProperty(String property, String defaultValue) {
		
		// ConcurrentHashMap rejects null keys, so a null property name throws
		// NullPointerException.
		String rc = fProperties.getOrDefault(property, defaultValue);
		
		return rc;
	}
		
	/**
	 * Get a boolean, if property is found with this name
	 * it is converted using glide's definition of true or false,
	 * otherwise the default is returned
	 * @param property
	 * @param defaultBoolean
	 * @return
	 */
	public boolean getBoolean(String property, boolean defaultBoolean) {
		String s = getProperty(property, null);
		if( StringUtil.nil(s) ) return defaultBoolean;
		return StringUtil.toBoolean(s);
	}
		  	
	 /**
	  * Get an int, if property is found with this name
	  * and it can be converted to an int, then return
	  * the integer. If the value is null, can't be 
	  * found, can't be converted to int, then return the 
	  * defaultInt value that is passed in.
	  * @param property
	  * @param defaultInt
	  * @return
	  */
	public int getInt(String property, int defaultInt) {
		String s = getProperty(property, null);
		if( StringUtil.nil(s) ) return defaultInt;
		// Trimming lets " 42 " parse. A value out of range, such as "3000000000", throws
		// NumberFormatException and so yields the default.
		s = s.trim();
		try {
			return Integer.parseInt(s);
		} catch(NumberFormatException nfe){
			return defaultInt;
		}
	}
	
	/**
	* Get a long, if property is found with this name
	* and it can be converted to a long, then return
	* the long. If the value is null, can't be 
	* found, can't be converted to long, then return the 
	* defaultLong value that is passed in.
    * @param property
    * @param defaultLong
    * @return
    */
	public long getLong(String property, long defaultLong) {
		String s = getProperty(property, null);
		if( StringUtil.nil(s) ) return defaultLong;
		s = s.trim();
		try {
			return Long.parseLong(s);
		} catch(NumberFormatException nfe){
			return defaultLong;
		}
	}
	
	/**
    * Grab a property and return as an array of elements
    * seperated by ","
    * @param property
    * @return
    */
   public String[] getArray(String property){
       String value = getProperty(property, null);
       if (StringUtil.nil(value)) {
           return new String[0];
       }
       else{
           // "a, b ,,c" gives ["a","b","","c"]. Inner empty items are kept, but trailing ones are
           // dropped, so "a,b," gives ["a","b"].
           String results[] = value.split(",");
           for(int i=0;i<results.length;i++){
               results[i]=results[i].trim();
           }
           return results; 
       }
   }
   /**
	* Grab a property and return as an ArrayList of elements
    * @param property
    * @param defaultValue
    * @return
    */
   public ArrayList<String> getArrayList(String property, String defaultValue){
       String value = getProperty(property, null);
       // A blank stored value falls back to the default as well, not only a missing one.
       if (StringUtil.nil(value))
           value = defaultValue;
       return StringUtil.split(value);
   }

   /**
    * returns a new properties which represents a snapshot of the current set of 
    * properties.
    * @return
    */
   public synchronized Properties snapshot() 
   {
       Properties result = new Properties();
       for (Map.Entry<String, String> e : fProperties.entrySet())
       {
           result.put(e.getKey(), e.getValue());
       }
       return result;
   }
   
   public void dump(boolean skipBlacklist) {
		Log.info("Property dump: ");

		// This walks the live map, so properties set during a dump may or may not appear.
		for (Map.Entry<String, String> e : fProperties.entrySet()) {
			String key = e.getKey();
			String val = e.getValue();

			if (key != null) {
				if (skipBlacklist && GlideProperties.isBlackList(key))
					continue;

				if (key.toLowerCase().contains(PASSWORD)) {
					val = MASKED_PASSWORD;
				}
			}

			Log.info("Property: '" + key + "' = '" + val + "'");
		}
	}
   
   /**
    * Set the property denoted by name to value. If the property was not
    * previously defined it is created. If it was previously defined, 
    * it is replaced. 
    * @param name
    * @param value
    */
   public Object setProperty(String name, String value){
       return updateProperty(name, value);
   }
    
   /**
    * The reset value comes from a freshly loaded copy of the system and home files. A file value
    * wins. Otherwise the first GlideProperty listener's default is used. Otherwise the key is
    * deleted, and listeners are not notified of that deletion.
    */
   public void removeProperty(String property) {
	   invalidateCollections();

       // Load the system and home properties to get the value we are supposed to reset to
	   GlidePropertiesController homeProperties = new GlidePropertiesController();
       GlidePropertiesLoader loader = new GlidePropertiesLoader(homeProperties, CryptoService.getInstance());
       loader.loadSystemProperties();
       loader.loadProperties(getProperty("glide.home","."), System.getProperties());     
        
       if (! homeProperties.isDefined(property)) {
           //reset to the default of a GlideProperty listener, if any,
           //so that the listeners get notified of the change.
           boolean found = false;
           for(IPropertyChangeListener l : getListenerSnapShot(property)){
        	   if( l instanceof GlideProperty ){
            	   GlideProperty gp = (GlideProperty) l;
            	   // Going through updateProperty notifies listeners of the reset. A null default
            	   // removes the key.
            	   updateProperty(property, gp.getDefaultValue());
            	   found = true;
            	   break;
               }
           }
           if ( ! found )
              fProperties.remove(property);
       }
       else {
    	   updateProperty(property, homeProperties.getProperty(property, null));
       }
   }
    
   	/**
   	 * Only the map change runs under the lock. Listeners run after it is released, so a listener
   	 * may read or set properties itself. The return value is the previous value, or null.
   	 */
   	private Object updateProperty(String name, String value) {
		String old;
		synchronized (this) {
			if (value == null) {
				old = fProperties.remove(name);
			} else {
				old = fProperties.put(name, value);
			}
			invalidateCollections();
		}
		processListeners(name, old, value);
		return old;
	}
   	
   	private void processListeners(String propertyName, String oldValue, String newValue) {
   		// Nothing is sent when the value is unchanged, which includes removing a key that was
   		// already absent.
   		if (!propertyChanged(oldValue, newValue)) {
   			return;
   		}
   		
   		for(IPropertyChangeListener l : getListenerSnapShot(propertyName)){
   			l.notify(propertyName, oldValue, newValue);
   		}
   	}
   	
   	private boolean propertyChanged(String oldValue, String newValue) {
   		if (oldValue == null) {
   			return (newValue != null); 
   		}
   		   
   		return !oldValue.equals(newValue);
   	}
   	   
    // returns a copy of the listeners, so they can be notified without holding the lock
    private synchronized List<IPropertyChangeListener> getListenerSnapShot(String propertyName) {
    	// The WeakHashMap works as a set with weak keys. A listener that nothing else references
    	// can be collected and then silently stops being notified.
    	WeakHashMap<IPropertyChangeListener, Object> listeners = fChangeListeners.get(propertyName);
    	
    	if (listeners == null) {
    		return Collections.emptyList();
    	}
    	
    	return Lists.newArrayList(listeners.keySet());
    }
	
	public synchronized void registerListener(String propertyName, IPropertyChangeListener listener) {
		WeakHashMap<IPropertyChangeListener, Object> listeners = fChangeListeners.get(propertyName);
		if (listeners == null) {
    		listeners = new WeakHashMap<IPropertyChangeListener, Object>(); 
    		fChangeListeners.put(propertyName, listeners);
    	}
		
		// Registering the same listener twice keeps a single entry.
		listeners.put(listener, null);
	}
	
    public synchronized void removeListener(String propertyName, IPropertyChangeListener listener) {
    	WeakHashMap<IPropertyChangeListener, Object> listeners = fChangeListeners.get(propertyName);
    	if (listeners == null) {
    		return;
    	}
    	
    	listeners.remove(listener);
    }
    
    public Map<String, String> getPropertiesStartingWith(String filterPrefix) {
    	boolean strip = false;
    	boolean matchPrefix = true;
		return filterProperties(COLLECTION_KEY_STARTS_WITH_MAP, filterPrefix, matchPrefix, strip);
    }
    
    public Map<String, String> getPropertiesEndingWith(String filterPrefix) {
    	boolean strip = false;
    	boolean matchPrefix = false;
		return filterProperties(COLLECTION_KEY_ENDS_WITH_MAP, filterPrefix, matchPrefix, strip);
    }
    
    public Map<String, String> getPropertiesWithPrefixStripped(String filterPrefix) {
    	boolean strip = true;
    	boolean matchPrefix = true;
		return filterProperties(COLLECTION_KEY_STARTS_WITH_MAP_STRIPPED, filterPrefix, matchPrefix, strip);
    }
    
    private volatile Map<String, Map<String, String>> fFilteredPropertiesCollections = Maps.newHashMap();
    
    private Map<String, String> filterProperties(String collectionKeyPrefix, String match, boolean matchPrefix, boolean stripMatch) {
    	String cacheKey = collectionKeyPrefix + match;
    	
    	// The cache is copy-on-write. A published map is never changed afterwards, and the field
    	// is replaced with a new map. Readers therefore skip the lock and see either the old set
    	// of caches or the new one.
    	Map<String, String> result = fFilteredPropertiesCollections.get(cacheKey);
    	if (result != null) {
    		return result;
    	}
    	
    	synchronized(this) {
			//See if someone else has cached the idea in the meantime  
    		result = fFilteredPropertiesCollections.get(cacheKey);
        	if (result != null) {
        		return result;
        	}
    		
    		result = Maps.newHashMap();
    		
    		for(Map.Entry<String, String> e : fProperties.entrySet()){
        		String key   = e.getKey();
        		// Matching is case-sensitive.
        		if( ( matchPrefix && !key.startsWith(match) ) || (!matchPrefix && !key.endsWith(match)) ) {
        			continue;
        		}

        		String value = e.getValue();

        		if (stripMatch) {
            		// For prefix "glide.ui.", the key "glide.ui.theme" is stored as "theme".
            		key = matchPrefix ? key.substring(match.length()) : key.substring(0, key.length() - match.length());
        		}

        		// Properties with blank values are left out of the result.
        		if (!StringUtil.nil(value)) {
        			result.put(key, value);
        		}
        	}
    		
    		Map<String, Map<String, String>> newCache = Maps.newHashMap(fFilteredPropertiesCollections); //shallow copy
    		newCache.put(cacheKey, result);
    		fFilteredPropertiesCollections = newCache;
    	}
		
		// The cached instance is shared with every caller, so changing it changes what later
		// callers get until the next invalidation.
		return result;
	}

	public void importProperties(Properties props) {
		for (Object e : props.keySet()) {
			String keyText = getPropString(e);
			if (null == keyText)
				continue;
			// Properties.getProperty returns null for a value that is not a String. In that case,
			// importing removes the key.
			String valText = props.getProperty(keyText); // note that we want
															// the _inherited_
															// value, so not
															// e.get(keyText)
			updateProperty(keyText, valText);
		}
	}
	
    /** Will return string form of the given object, or null */
    private String getPropString(Object prop){
        if( null == prop ) return null;
        if( prop instanceof String )
            return (String)prop;
        else
            return prop.toString();
    }

    public void invalidateCollections() {
    	// The field is replaced rather than cleared, so a reader still holding the old cache is
    	// not affected.
    	fFilteredPropertiesCollections = new HashMap<String, Map<String, String>>();
	}
    
}
