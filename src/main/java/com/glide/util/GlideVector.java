/*
 * Keeps a list of strings that are lowercased on add and on contains while fForceLower is set,
 * which the no-argument, string and int constructors leave true. set feeds each token produced by
 * StringUtil.split to add. addRole uses the lowercasing contains to skip duplicates regardless of
 * case.
 */
package com.glide.util;

import com.glide.collections.StringList;
import com.glide.script.api.GlideScriptable;

@GlideScriptable(name = "GlideVector")
public class GlideVector extends StringList{
	private static final long serialVersionUID = 1L;
	/**
	 * The initializer keeps this true for the int constructor, which does not set it.
	 */
	private boolean fForceLower = true;
	
	public	GlideVector(String s) {
		super();
		fForceLower = true;
		set(s);
	}	
	
	public GlideVector(String s, boolean forceLower) {
		super();
		fForceLower = forceLower;
		set(s);
	}
	
	public GlideVector(GlideVector gv) {
		super(gv);
		// Carries over the source's lowercasing mode so both lists behave the same after the copy.
		fForceLower = gv.fForceLower;
	}
	
	public GlideVector() {
		super();
		fForceLower = true;
	}
	
	@GlideScriptable
	public boolean contains(Object elem) {
		// Only String arguments are lowercased; other objects are compared as given.
		if (elem instanceof String && fForceLower) {
			String s = (String)elem;
			elem = s.toLowerCase();
		}
		return super.contains(elem);
	}
	
	public void addRole(String role) {
		if (this.contains(role))
			return;
		add(role);
	}

	public GlideVector(int i) {
		super(i);
	}
	
	@GlideScriptable
	public String toString() {	
		return StringUtil.join(this);
	}

	public void set(String s) {
		// Appends to the existing elements rather than replacing them, and a nil string adds
		// nothing.
		if (StringUtil.nil(s))
			return;
		
		StringList al = StringUtil.split(s);
		for (String x : al) {
			add(x);
		}
		
	}
	
	// Lowercases the element before adding when fForceLower is set.
	public boolean add(String o) {
		if (fForceLower) {
			String token = o.toString();
			o = token.toLowerCase();
		}
		return super.add(o);
	}
}
