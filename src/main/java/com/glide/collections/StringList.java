/*
 * ArrayList of String under its own type name; the three constructors mirror ArrayList's empty,
 * capacity and copy forms.
 */
package com.glide.collections;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of strings.
 */
public class StringList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	public StringList() {
		super();
	}

	public StringList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Copies c in its iteration order; a null c throws NullPointerException.
	 */
	public StringList(Collection<? extends String> c) {
		super(c);
	}
}
