package com.glide.io;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Represents a bag of attributes, such as from columns of database tables
 * or resource metadata, stored as name-value pairs.
 *
 */
public interface IAttributes extends Iterable<java.util.Map.Entry<String, Object>> {

    /**
     * Sets attribute value this object.
     * @param name non-null name of the attribute
     * @param value optional value of the attribute
     * @return this object
     */
    IAttributes set(String name, Object value);

    /**
     * Gets the value of the named attribute
     * @param name non-null name of the attribute
     * @param <T> optional type of the result (if value of attribute is compatible with it)
     * @return optional value of the attribute; null if not set
     */
    <T> T get(String name);

    class Map implements IAttributes {

        /**
         * Insertion order is kept for iteration. Setting an existing name replaces its value but
         * keeps its place.
         */
        protected java.util.Map<String, Object> map = new LinkedHashMap<>();

        @Override
        public IAttributes set(String name, Object value) {
            this.map.put(name, value);
            return this;
        }

        @Override
        public <T> T get(String name) {
            // Unchecked cast: a value of another type fails with ClassCastException where the
            // caller uses the result. A name set to null and an unset name both return null.
            return (T)this.map.get(name);
        }

        @Override
        public Iterator<java.util.Map.Entry<String, Object>> iterator() {
            return this.map.entrySet().iterator();
        }
    }
}
