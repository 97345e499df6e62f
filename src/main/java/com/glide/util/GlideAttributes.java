package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Attributes object holding name/value pairs with shared behavior.
 * 
 * The underlying map starts as a shared empty map and is created as needed.
 */
@GlideScriptable(name="GlideAttributes")
public class GlideAttributes implements IConstants, Cloneable {

    /**
     * Shared by every empty instance and compared by identity. Anything that puts into fAttributes
     * must first replace EMPTY with a new map.
     */
    private final static Map<String, String> EMPTY = new TreeMap<>();
    
    private Map<String,String> fAttributes = EMPTY;
    
	@GlideScriptable
    public GlideAttributes( String attributes ) {
    	setAttributes( attributes );
	}

	@SuppressWarnings("unused")
	@GlideScriptable
	public GlideAttributes() {
		// javascript needs default constructor
	}
	
	// copy constructor
    private GlideAttributes(GlideAttributes attributes) {
        // An empty source keeps the shared EMPTY. Otherwise the copy gets its own map, so later
        // puts do not affect the source.
        if (!attributes.fAttributes.isEmpty()) {
            fAttributes = new TreeMap<String, String>(attributes.fAttributes);
        }
    }

    /**
     * Set attributes. Input a string with comma delimited name=value pairs
     * 
     * @param attributes -- encoded attribute string
     */
    public void setAttributes(String attributes) {
        
        // Null or empty input leaves existing attributes untouched. Any non-empty decoded result
        // replaces all existing attributes.
        if (StringUtil.nil(attributes)) {
            return;
        }

        Map<String, String> decoded = StringUtil.decodeAttributes(attributes);
        if (decoded.isEmpty())
            return;
        
        fAttributes = new TreeMap<String, String>(decoded);
        // Replacing the value of an existing key is not a structural change, so this iteration
        // does not fail. "readonly,size=10" gives readonly=true and size=10.
        Iterator it = fAttributes.keySet().iterator();

        // put the missing value "true" for attributes with boolean value
        while (it.hasNext()) {
            String key = (String) it.next();
            String av = getAttribute(key);
            if (av == null) fAttributes.put(key, "true");
        }
    }

    /**
     * Set an attribute 
     * 
     * @param key -- attribute
     * @param value -- value of attribute
     */
    @GlideScriptable
    public void setAttribute( String key, String value ) {
        if (fAttributes == EMPTY) {
            fAttributes = new TreeMap<String, String>();
        }
        this.fAttributes.put(key, value);
    }
    
    /**
     * Serialize the attributes into a string.
     * 
     * @return String
     */
    @GlideScriptable
    public String serializeAttributes() {

        StringBuffer rc = new StringBuffer();
        Iterator it = fAttributes.keySet().iterator();
        
        while ( it.hasNext() ) {
            
            String attribute = (String ) it.next();
            String value = fAttributes.get(attribute);
            
            // Keys come out in map order, which is sorted for a TreeMap. An empty or null value
            // writes the bare key, so {b=2, flag=""} serializes as "b=2,flag".
            if ( rc.length() > 0 ) {
                rc.append( "," );
            }
            
            rc.append( attribute );
            
            if (!StringUtil.nil(value)) 
                rc.append( "=" + value );
            
        } //while
        
        return( rc.toString() );
    }

    public void serializeToProperties(Properties properties) {
        Iterator it = fAttributes.keySet().iterator();
        while ( it.hasNext() ) {
            String attribute = (String ) it.next();
            String value = fAttributes.get(attribute);
            // Properties rejects null values with NullPointerException.
            properties.put(attribute, value);  
        }
    }
    
    /**
     * Retrieve the value for an attribute.
     * 
     * @param attribute
     * @return
     */
    @GlideScriptable
    public String getAttribute( String attribute ) {
        return fAttributes.get(attribute);
    }
    
    /**
     * Return map with attribute/value pairs.
     * 
     * @return Map
     */
    public Map<String,String> getAttributes() {
        if (fAttributes == EMPTY) {
            fAttributes = new TreeMap<String, String>();
        }
        return( fAttributes );
    }

    public boolean getBooleanAttribute( String attribute ) {
        return getBooleanAttribute(attribute, false);
    }
    
    public boolean getBooleanAttribute( String attribute, boolean def ) {
        String value = getAttribute(attribute);
        // Only an exact lowercase "true" counts, so "TRUE" gives false. def applies only when the
        // attribute is absent.
        return( value != null ? "true".equals(value) : def );
    }

    /**
     * Merge encoded attributes with existing attributes. Attributes are merge,
     * but those values existing in base are not overwritten.
     * 
     * So if base contains: {one=two,alice=bob} and possible attributes are:
     * {one=uno,three=tres,four=quartro} base is updated to look like: {one=two,three=tres,four=quartro,
     * alice=bob}
     * 
     * @param encodedAttributes
     * @return true if attributes are updated, false if not
     */
    public boolean mergeAttributes(String encodedAttributes) {
        if ( StringUtil.nil(encodedAttributes) ) {
            return( false);
        } else {
            HashMap now = StringUtil.decodeAttributes(encodedAttributes);
            return(mergeAttributes(now));
        }
        
    }
    
    public boolean mergeAttributes( HashMap attributes ) {
        return mergeAttributes(attributes, "true");
    }    
    
    public boolean mergeAttributes( GlideAttributes attributes) {
        return mergeAttributes(attributes.fAttributes, "true");
    }

    /**
     * Merges attributes. Attributes are added only if they are not already existing.
     * 
     * If the value is nil we use default. If default
     * is nil as well value is returned as nil.
     * 
     * @param attributes
     * @param defaultValue  - default value used when an attribute's value is empty
     * @return true if attributes are updated, false if not
     */
    public boolean mergeAttributes(Map<String, String> attributes, String defaultValue) {
    	// Existing keys are never overwritten, even when their value is empty. An empty incoming
    	// value is replaced only when defaultValue is non-empty. Returns true if at least one key
    	// was added.
    	if (attributes == null || attributes.isEmpty()) {
    		return false;
    	}
    	
        if (fAttributes == EMPTY) {
            fAttributes = new TreeMap<String, String>();
        }
        
    	boolean changed = false;
        Iterator it = attributes.keySet().iterator();
        while ( it.hasNext() ) {
    
            String key = (String ) it.next();
    
            if ( fAttributes.containsKey(key) ) 
                continue;

            String value = attributes.get(key);
            if (StringUtil.nil(value) && StringUtil.notNil(defaultValue)) {
            	value = defaultValue;
            }

            fAttributes.put(key, value);
            changed = true;

        } //while

        return(changed);
    }

    /**
     * Override default to permit attributes to be duplicated
     */
    public Object clone() throws CloneNotSupportedException {
        
        // Shallow: the clone shares the same map, so changes through either instance show in both.
        // cloneAttributes gives an independent copy.
        return( super.clone() );
        
    }
    
    @SuppressWarnings("all")
    public GlideAttributes cloneAttributes() {
        return new GlideAttributes(this);
        
    }

    public boolean isEmpty() {
        return (fAttributes.isEmpty());
    }
    
    public int size() {
        return (fAttributes.size());
    }
    
    @GlideScriptable
	public String removeAttribute(String attribute) {
		return this.fAttributes.remove(attribute);
	}

    @GlideScriptable
	public boolean containsAttribute(String attribute) {
		return this.fAttributes.containsKey(attribute);
	}

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GlideAttributes)) {
            return false;
        }
        GlideAttributes other = (GlideAttributes) obj;
        // Equality is by map contents, so an instance built from "" equals one built with no
        // arguments.
        return Objects.equals(fAttributes, other.fAttributes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fAttributes);
    }

}
