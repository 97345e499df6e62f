package com.glide.util;

/**
 * Told when a property changes value.
 */
@FunctionalInterface
public interface IPropertyChangeListener {

	void notify(String name, String oldValue, String newValue);
}
