/*
 * Caches one named property from GlideProperties together with its parsed int, boolean and list
 * forms, and keeps them current by registering itself as that property's change listener. When
 * notify fires, it takes the new value, falls back to the default if the new value is nil,
 * reparses, and then passes the change on to its own listeners. Those listeners are held in a
 * WeakHashMap and called from a snapshot taken outside the lock.
 */
package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.util.ArrayList;
import java.util.WeakHashMap;

@GlideScriptable(name = "GlideProperty")
public class GlideProperty implements IPropertyChangeListener, IConstants {
	private String fName;
	private String fDefaultValue;
	/**
	 * Holds the stored value or, when that is nil and a default exists, the default.
	 */
	private String fValue;
	private int fInt;
	private boolean fBoolean;
	private ArrayList<String> fArrayValue;
	private WeakHashMap<IPropertyChangeListener, IPropertyChangeListener> fChangeListeners;

	public GlideProperty(String name) {
		// No default is given, so a nil stored value stays as it is.
		this(name, (String) null);
	}
	
	@GlideScriptable
	public GlideProperty(String name, int defaultValue) {
		this(name, Integer.toString(defaultValue));
	}
	
	public GlideProperty(String name, String defaultValue) {
		fName = name;
		fDefaultValue = defaultValue;
		fValue = GlideProperties.get(name);
		if (StringUtil.nil(fValue) && defaultValue != null)
			fValue = defaultValue;

		parse();
		// Registration comes after parse so the cached forms are ready before any notification
		// arrives.
		GlideProperties.registerListener(name, this);
	}
	
	@GlideScriptable
	public GlideProperty(String name, boolean defaultValue) {
		this(name, Boolean.toString(defaultValue));
	}
	
	private void parse() {
		// Values are reparsed from scratch. For example, " 42 " gives 42, while "abc", "true" or a
		// nil value leave it at 0.
		fInt = 0;
		if (!StringUtil.nil(fValue) &&
			!"true".equals(fValue) &&
			!"false".equals(fValue)) 
		{
			try {
				fInt = Integer.parseInt(fValue.trim());
			} catch (Exception e) {
				// Off by default
			}
		}
		fBoolean = StringUtil.toBoolean(fValue);
		fArrayValue = StringUtil.split(fValue);
	}
	
	public void notify(String propertyName, String changedFrom, String changedTo) {
		fValue = changedTo;
		if (StringUtil.nil(fValue) && fDefaultValue != null)
			fValue = fDefaultValue;
		parse();
		// Listeners get the raw changedFrom and changedTo values, not the value after default
		// substitution.
		processListeners(changedFrom, changedTo);
	}
	
	public final void set(String value) {
		// Only writes through GlideProperties. This object's cached fields are updated only by
		// notify.
		GlideProperties.set(fName, value);
	}
	
	public final void set(boolean value) {
		GlideProperties.set(fName, Boolean.toString(value));
		
	}
	
	public final String getName() {
		return fName;
	}
	
	public final String getValue() {
		return fValue;
	}
	
	public int getInt() {
			return fInt;
		}
	
	public final ArrayList<String> getArrayList() {
		return fArrayValue;
	}
	
	public final boolean isTrue() {
		return fBoolean;
	}
	
	public final boolean isFalse() {
		return !fBoolean;
	}
	
	public final boolean nil() {
		return StringUtil.nil(fValue);
	}
	
	public String toString() {
		String result = getValue();
		if (StringUtil.nil(result)) {
			return result;
		}
		// Denylisted properties are not returned to scripts running in the Rhino runtime.
		if (GlideProperties.isBlackList(fName) && DenylistManager.isCalledFromRhinoScriptRuntime()) {
			return null;
		}
		return result;
	}
	
	//------------- Listener Support ---------------
	
	/**
	 * This method is thread safe. It processes against a clone of thew listeners
	 */
	private void processListeners(String oldValue, String newValue) {
		// The snapshot is taken under the lock and listeners are called outside it, so a listener
		// can register or remove listeners without blocking on this object.
		ArrayList<IPropertyChangeListener> list = getListenerSnapShot();
		if (list == null) {
			return;
		}
		for (IPropertyChangeListener listener : list) {
			listener.notify(fName, oldValue, newValue);
		}
	}
	
	private synchronized ArrayList<IPropertyChangeListener> getListenerSnapShot() {
    	if (fChangeListeners == null) {
    		return null;
    	}
    	return new ArrayList<IPropertyChangeListener>(fChangeListeners.keySet());
    }

	
	public synchronized void registerListener(IPropertyChangeListener listener) {
    	if (fChangeListeners == null) {
    		// Created lazily. Keys are weak, so a listener with no other strong reference can drop
    		// out of the map.
    		fChangeListeners = new WeakHashMap<IPropertyChangeListener, IPropertyChangeListener>();
    	}
    	fChangeListeners.put(listener,null);
    }
	
	public synchronized void removeListener(IPropertyChangeListener listener) {
    	if (fChangeListeners != null) {
    		fChangeListeners.remove(listener);
    	}
    }

	public String getDefaultValue() {
		return fDefaultValue;
	}
}
