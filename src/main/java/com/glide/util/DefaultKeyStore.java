package com.glide.util;

/*
 * Key store holding the built-in default key
 */
class DefaultKeyStore extends AKeyStore {
	
	/**
	 * Sets the built-in key at construction. The class is package-private, so only com.glide.util
	 * can create it.
	 */
	public DefaultKeyStore() {
		this.setKey("DEFAULT_KEY_PLACEHOLDER");
	}
   
}
