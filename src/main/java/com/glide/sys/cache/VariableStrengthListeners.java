package com.glide.sys.cache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds listeners by key, either weakly or strongly referenced.
 *
 * @param <LISTENER>
 */
public class VariableStrengthListeners<LISTENER>
	{
	
	/**
	 * Values are a WeakReference for registered listeners or the listener itself for saved ones.
	 * The map is created on first registration.
	 */
	private Map<String, Object> fListeners;

	/**
	 * Registers a weakly referenced Listener
	 * 
	 * @param listener
	 */
	public synchronized void registerListener(LISTENER listener)
		{
		// Keyed by simple class name, so a second listener of the same class replaces the first. A
		// null listener throws NullPointerException here.
		registerListener(listener.getClass().getSimpleName(), listener);
		}
	
	/**
	 * Registers a weakly referenced Listener
	 * 
	 * @param key
	 * @param listener
	 */
	public synchronized void registerListener(String key, LISTENER listener)
		{
		if (fListeners == null)
			{
			fListeners = new HashMap<String, Object>();
			}
		// Weak: the map does not keep the listener alive, so the caller must hold it or it
		// vanishes at garbage collection.
		fListeners.put(key, new WeakReference<LISTENER>(listener));
		}

	/**
	 * Saves a Strong Reference to the Listener
	 * 
	 * @param listener
	 */
	public synchronized void saveListener(LISTENER listener)
		{
		if (fListeners == null)
			{
			fListeners = new HashMap<String, Object>();
			}
		// Strong: it stays until removed. It shares keys with weak entries, so it replaces any
		// weak entry under the same key.
		fListeners.put(listener.getClass().getSimpleName(), listener);
		}
	
	
	/**
	 * Removes the Listener registered under its class's simple name
	 * 
	 * @param listener
	 */
	public synchronized void removeListener(LISTENER listener)
		{
		removeListener(listener.getClass().getSimpleName(), listener);
		}

	/**
	 * Removes the Listener with matching key
	 * 
	 * @param key
	 * @param listener
	 */
	public synchronized void removeListener(String key, LISTENER listener)
		{
		if (null == fListeners)
			{
			return;
			}
		
		// check the listener that is still in place with passed in key
		// so we don't remove the wrong Listener if garbage collected
	
		LISTENER registered = getListener(key);
		// Identity check: removes only if this exact object is still registered. A collected entry
		// is already pruned by getListener.
		if (listener == registered)
			{
			fListeners.remove(key);
			}
		}

	/**
	 * Returns a copy of the valid listeners 
	 * 
	 * @return
	 */
	public synchronized Collection<LISTENER> getListeners()
		{
		if (null != fListeners && !fListeners.isEmpty())
			{
			List<LISTENER> result = new ArrayList<LISTENER>(fListeners.size());
			Iterator<Object> it = fListeners.values().iterator();
			while (it.hasNext())
				{
				Object ref = it.next();
				// Collected weak entries resolve to null and are pruned during this pass.
				LISTENER listener = resolve(ref);
				if (null == listener)
					{
					// garbage collected, remove the entry
					it.remove();
					}
				else
					{
					result.add(listener);
					}
				}
			// A new list, so changing it does not alter registrations.
			return result;
			}
		else
			{
			// Immutable, so callers must not add to it.
			return Collections.emptyList();
			}
		}

	/**
	 * Returns the appropriate listener for the passed in key.  If the key
	 * is not found or if the listener has been garbage collected, null will
	 * be returned
	 * 
	 * @param key
	 * @return
	 */
	public synchronized LISTENER getListener(String key)
		{
		LISTENER result;
		if (null == fListeners)
			{
			return null;
			}
		Object ref = fListeners.get(key);
		if (null == ref)
			{
			result = null;
			}
		else
			{
			result = resolve(ref);
			if (null == result)
				{
				// Pruned on lookup, so later calls skip the dead entry.
				fListeners.remove(key);
				}
			}
		return result;
		}

	/**
	 * Resolves a LISTENER from the passed in Obj.  If obj is a WeakReference
	 * then the .get() method will be called to resolve the object
	 * 
	 * @param obj
	 * @return
	 */
	private LISTENER resolve(Object obj)
		{
		LISTENER result;
		if (obj instanceof WeakReference)
			{
			@SuppressWarnings("unchecked")
			WeakReference<LISTENER> wref = (WeakReference<LISTENER>) obj;
			result = wref.get();
			}
		else
			{
			// Unchecked cast, so a value of the wrong type fails only where the caller uses it.
			result = (LISTENER) obj;
			}
		return result;
		}

	}
