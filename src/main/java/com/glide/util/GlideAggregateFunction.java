package com.glide.util;

// Constants for aggregate function names
public enum GlideAggregateFunction {
    AVG ("AVG"),
    MIN ("MIN"),
    MAX ("MAX"),
    SUM ("SUM"),
    COUNT ("COUNT"),
    /**
     * Lookup matches this text, not the constant name, so "COUNT_DISTINCT" finds nothing.
     */
    COUNT_DISTINCT ("COUNT(DISTINCT");

    /**
     * private constructor
     */
    GlideAggregateFunction(String value) {
        this.value = value;
    }

   /**
     * Search for a an aggregate function by value
     *
     * @param  value        the value to search for.
     * @return the aggregate function if found
     */
    public static GlideAggregateFunction getAggregateFunction(String value) {
        // Case-insensitive match on the value text. A null value throws NullPointerException, and
        // no match returns null.
        for (GlideAggregateFunction val : GlideAggregateFunction.values()) {
            if (value.equalsIgnoreCase(val.toString())) {
                return val;
            }
        }
        return null;
    }

    /**
     * return the aggregate function value.
     * @return String value of the GlideAggregateFunction
     */
    @Override
    public String toString() {
        return this.value;
    }

    private String value;
}
