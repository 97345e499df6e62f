package com.glide.util;

import com.glide.script.api.GlideScriptable;
import com.glide.security.CryptoService;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Static front over one shared GlidePropertiesController. Each FromJS variant checks isBlackList
 * first, so script callers cannot read, write or remove denied names, while the plain Java methods
 * skip that check.
 */
@GlideScriptable(name="GlideProperties")
public class GlideProperties {
	private static Logger LOG = Logger.getLogger(GlideProperties.class.getName());
	public static final String PROPERTY_GLIDE_PROPERTIES_FILENAME = "glide_properties";
	public static final String PROPERTY_GLIDE_HOME_DIST           = "glide.home.dist";
	private static final String SAFE_OVERRIDES                    = "glide.properties.safe_overrides";
	private static GlidePropertiesController fProperties           = new GlidePropertiesController();
	
	static{ //Set up Properties
		// The first load uses "." as the home directory. reload() later uses whatever "glide.home"
		// holds by then.
		refreshProperties(".");
	}
	
	private GlideProperties() {
	}
	
	public static boolean isDefined(String property) {
		return fProperties.isDefined(property);
	}
	
	/**
    *
    * Get a property from Glide
    */
   public static String get(String name){
       return get(name, null);
   }
   @GlideScriptable(name="get")
   public static String getFromJS(String name){
       return getFromJS(name, null);	
   }
   /**
    * Get a property, if the property is null or not defined, then
    * return the given default value
    * @param name
    * @param defaultValue
    * @return
    */
   public static String get(String name, String defaultValue){
	   return fProperties.getProperty(name, defaultValue);
   }
   @GlideScriptable(name="get")
   public static String getFromJS(String name, String defaultValue){
      // A denied name reads as null here, even when a defaultValue was passed.
      if( isBlackList(name)){
		  return null;
	  }
      
      return get(name, defaultValue);
   }
   
   public static boolean getBoolean(String name){
	   return getBoolean(name, false);
   }
   @GlideScriptable(name="getBoolean")
   public static boolean getBooleanFromJS(String name) {
	   if (isBlackList(name)) {
		   return false;
	   }
	   return getBoolean(name, false);
   }
   public static boolean getBoolean(String name, boolean defaultBoolean)
   {
       return fProperties.getBoolean(name, defaultBoolean);
   }
   @GlideScriptable(name="getBoolean")
   public static boolean getBooleanFromJS(String name, boolean defaultBoolean) {
       // A denied name reads as the caller's default, the same as an unset property.
       if (isBlackList(name)) {
           return defaultBoolean;
       }
       return fProperties.getBoolean(name, defaultBoolean);
   }
   
   /**
	* Get an int, if property is found with this name
	* and it can be converted to an int, then return
	* the integer. If the value is null, can't be 
	* found, can't be converted to int, then return -1.
    * @param name
    * @return
    */
   public static int getInt(String name){
   	return getInt(name , -1);
   }
   /**
	* Get an int, if property is found with this name
	* and it can be converted to an int, then return
	* the integer. If the value is null, can't be 
	* found, can't be converted to int, then return the 
	* defaultInt value that is passed in.
    * @param name
    * @param defaultInt
    * @return
    */
   public static int getInt(String name, int defaultInt) {
	   return fProperties.getInt(name, defaultInt);
   }
   
   @GlideScriptable(name="getInt")
   public static int getIntFromJS(String name, int defaultInt){
       if( isBlackList(name))
           return defaultInt;
       return fProperties.getInt(name, defaultInt);
   }    
   
   /**
	* Get a long, if property is found with this name
	* and it can be converted to a long, then return
	* the long. If the value is null, can't be 
	* found, can't be converted to long, then return the 
	* defaultLong value that is passed in.
    * @param name
    * @param defaultLong
    * @return
    */
   public static long getLong(String name, long defaultLong){
	   return fProperties.getLong(name, defaultLong);
   }

	/**
	* Get an array, if property is found with this name
	* it returns the value split by ","
	* if it is empty will return an array with no length.
    * @param property
    * @return
    */
   public static String[] getArray(String property){
	   return fProperties.getArray(property);
   }

	/**
	* Get an array list, if property is found with this name
	* it returns the value split into a list,
	* if it is empty the empty default is used
    * @param property
    * @return
    */
   public static ArrayList<String> getArrayList(String property){
	   return getArrayList(property, "");
   }

	/**
	* Get an array list, if property is found with this name
	* it returns the value split into a list,
	* if it is empty the given default values are used
    * @param property
    * @param values
    * @return
    */
   public static ArrayList<String> getArrayList(String property, String values){
	   return fProperties.getArrayList(property, values);
   }

   /**
    * Set the property denoted by name to value. If the property was not
    * previously defined it is created. If it was previously defined, 
    * it is replaced.
    * @param name
    * @param value
    */
   public static void set(String name, String value){
       set(name, value, true);
   }

   @GlideScriptable(name="set")
   public static void setFromJS(String name, String value){
       if (isBlackList(name)){
           return;
       }
       set(name, value, true);
   }
   /**
    * The checks run in a fixed order. A no-DB-override name is refused even when strict is false.
    * The safe-value check applies only when strict is true. Once "glide.home" has a value, it
    * cannot be changed. Each refusal logs a warning and leaves the stored value as it was.
    */
   public static void set(String name, String value, boolean strict)
   {
       //Do not allow the setting of non overridable properties
       if ( isNoDBOverride(name) )
       {
    	   String msg = "Not allowing set of non-overridable property: " + name;
           LOG.warning(msg);
           return;
       }

       //If we're checking for safe overrides, then only allow overriding safe properties
       //with safe values
       if (strict)
       {
           // isSafeOverride also allows names that are not listed in the safe overrides. Only
           // names that are listed are limited to their single safe value.
           if (!isSafeOverride(name, value))
           {
        	   String msg = "Not allowing set of unsafe property value: " + name + "=" + value;
               LOG.warning(msg);
               return;
           }
       }

       //Don't allow the setting of "glide.home" if it has already been defined.
       if ("glide.home".equalsIgnoreCase(name) && fProperties.getProperty("glide.home", null) != null)
       {
    	   String msg = "Modification to immutable property 'glide.home' is not allowed";
           LOG.warning(msg);
           return;
       }

       // This clears the cached prefix and suffix maps and notifies listeners when the value
       // changes.
       fProperties.setProperty(name, value);
   }
    public static boolean isBlackList(String property) {
		return DenylistManager.isDenied(property);
    }
	
	/**
	 * Returns true if the property is listed in glide.properties.no_db_override
	 * @param feature
	 * @return
	 */
	public static boolean isNoDBOverride(String feature) {
		// A null or blank name is never treated as non-overridable. A non-blank name is trimmed
		// but compared with its case unchanged.
		if (StringUtil.nil(feature))
			return false;
		
		//check if the property is marked as not overridable
		ArrayList <String> nonOverridableList = fProperties.getArrayList("glide.properties.no_db_override", null);
		if (nonOverridableList != null && nonOverridableList.contains(feature.trim()))
			return true;
		else
			return false;
	}
	
	//Return true iff this is a safe overrideable property
	public static boolean isSafeOverrideProperty(String property) {
		
    	if (StringUtil.nil(property))
    		return false;

    	// The name is trimmed, and keys are compared ignoring case. A listed key counts as
    	// overridable whatever safe value follows it.
    	property = property.trim();
    	
    	//Quick check: if we don't have any safe_overrides properties defined
    	//then the answer is 'no'
    	ArrayList <String> safeOverridableTuples = fProperties.getArrayList(SAFE_OVERRIDES, null);
    	if (safeOverridableTuples == null)
    		return false;
    	
    	//Now search thru safe override props and values to see if we can make the override
    	for (String tuple : safeOverridableTuples) {
    		// Each tuple is split on "=". A tuple that is only "=" splits to zero elements and is
    		// skipped.
    		String[] elements = tuple.split("=");
    		if (elements.length < 1) {
    			//shouldnt happen
    			continue;
        	}
    		
    		String safeKey = elements[0];
    		if (safeKey.equalsIgnoreCase(property)) {
    			//We found a key match. It's a safe property to ovreride
    			return true;
    		}
    	}
    	
    	//Our search turned up nothing
    	return false;
    }
	
	//Return true iff overriding this property with the given value is safe
	public static boolean isSafeOverride(String property, String value) {
		
    	// This answers "is it safe" for the value, so unknown cases lean to allowing. A blank name
    	// is allowed, no safe-overrides list allows everything, and an unlisted name is allowed.
    	if (StringUtil.nil(property))
    		return true; //shouldnt happen - but just in case
    	
    	property = property.trim();
    	
    	//Quick check: if we don't have any safe_overrides properties defined
    	//then the answer is 'yes'
    	ArrayList <String> safeOverridableTuples = fProperties.getArrayList(SAFE_OVERRIDES, null);
    	if (safeOverridableTuples == null)
    		return true;
    	
    	//Now search thru safe override props and values to see if we can make the override
    	boolean foundKey = false;
    	int valueCount = 0;
    	for (String tuple : safeOverridableTuples) {
    		// With safe overrides "a=1, b": setting a=1 is allowed and a=2 is refused. b is
    		// refused for any value because it has no single value. c is allowed because it is not
    		// listed. "k=" splits to ["k"], so it behaves like "b".
    		String[] elements = tuple.split("=");
    		if (elements.length < 1) {
    			//shouldnt happen
    			continue;
        	}
    		
    		String safeKey = elements[0];
    		if (!safeKey.equalsIgnoreCase(property)) {
    			//We arent interested in this tuple
    			continue;
    		} else {
    			//We found a key match. It's a safe property to ovreride
    			foundKey = true;
    		}
    		       		
    		if (elements.length != 2) {
    			//We have 0 or > 1 safe values for this key. Lets keep searching.
    			continue;
    		}
    		
    		//otherwise we have a single value for this key.
    		valueCount++;
    		
    		//We found the key and a single value for it. Does the value match?
    		String safeValue = elements[1];
    		// The first tuple for this key that has exactly one value decides the result. Later
    		// tuples for the same key are never consulted.
    		return StringUtil.areEqual(safeValue, value);
    	}
    	
    	//We found the safe property key, but zero values for it
    	//Thus we deduce any value is equally unsafe
    	if (foundKey && valueCount == 0) {
    		return false;
    	}
    	
    	//Our search turned up nothing
    	return true;
	}
	
    /**
     * Removal does not run the strict safe-value check. The controller resets the value from the
     * property files rather than simply deleting it.
     */
    public static void removeProperty(String property) {
    	//check if the property is marked as not overridable
		ArrayList <String> nonOverridableList = fProperties.getArrayList("glide.properties.no_db_override", null);
		if (nonOverridableList != null && nonOverridableList.contains(property.trim()))
		{
			String msg = "Not allowing removal of non-overridable property : " + property;
            LOG.warning(msg);
            return;
		}

        fProperties.removeProperty(property);
    }
    
    @GlideScriptable(name="removeProperty")
    public static void removePropertyFromJS(String property) {
        if (isBlackList(property))
            return;
        
        removeProperty(property);
    }
	
    public static void registerListener(String propertyName, IPropertyChangeListener listener) {
    	fProperties.registerListener(propertyName, listener);
    }
    
    public static void removeListener(String propertyName, IPropertyChangeListener listener) {    	
    	fProperties.removeListener(propertyName, listener);
    }
    
    public static void dump() {
       // The Java dump includes denied names. dumpFromJS leaves them out. Keys containing
       // "password" are masked in both.
       fProperties.dump(false);
    }
    @GlideScriptable(name="dump")
    public static void dumpFromJS()
    {
        fProperties.dump(true);
    }

    /**
     * Returns a snapshot of the current properties.
     * @return
     */
	public static Properties snapshot() {
		// The result is a separate Properties copy, so later sets do not show in it.
		return fProperties.snapshot();
	}
		
	/**
	 * Grab all property keys that begin with the filter prefix
	 * @param filterPrefix
	 * @return
	 */
	public static List<String> getKeysStartingWith(String filterPrefix) {
		// The keys are copied into a new list, so changing the list does not touch the shared
		// cached map.
		return Lists.newArrayList(fProperties.getPropertiesStartingWith(filterPrefix).keySet());
	}	
	
	public static Map<String, String> getPropertiesStartingWith(String filterPrefix) {
		return fProperties.getPropertiesStartingWith(filterPrefix);
	}
	
	/**
	 * filterPrefix is matched as a suffix of the key here.
	 */
	public static Map<String, String> getPropertiesEndingWith(String filterPrefix) {
		return fProperties.getPropertiesEndingWith(filterPrefix);
	}
	
	public static Map<String, String> getPropertiesWithPrefixStripped(String filterPrefix) {
		return fProperties.getPropertiesWithPrefixStripped(filterPrefix);
	}
	
	/**
	 * reloads the glide home properties
	 */
	@GlideScriptable(roleRequired="maint")
	public static void reload() {
		// The value read is the current "glide.home", with "." when it is unset.
		String glideHome = GlideProperties.get("glide.home",".");
		refreshProperties(glideHome);
	}
	
	private static void refreshProperties(String glideHome) {
		// Cached filter maps are dropped before loading, so lookups made after the reload rebuild
		// from the new values.
		fProperties.invalidateCollections();
		
		LOG.info("Refreshing GlideProperties from " + glideHome);
		GlidePropertiesLoader loader = new GlidePropertiesLoader(fProperties, CryptoService.getInstance());
		loader.loadProperties(glideHome, System.getProperties());
	}
	
   public static void invalidateCollections(){
	   fProperties.invalidateCollections();
   }

	public static void loadSystemProperties() {
		GlidePropertiesLoader loader = new GlidePropertiesLoader(fProperties, CryptoService.getInstance());
		loader.loadSystemProperties();
	}

	public static void loadPropertyFile(File file) {
		// The load status is discarded. Use loadPropertyFileAndGetStatus when the outcome matters.
		loadPropertyFileAndGetStatus(file);
	}
	
	//Loads the given property file and returns whether or not it succeeded
	public static boolean loadPropertyFileAndGetStatus(File file) {
		GlidePropertiesLoader loader = new GlidePropertiesLoader(fProperties, CryptoService.getInstance());		
		return loader.loadPropertyAndGetStatus(file);
	}
}
