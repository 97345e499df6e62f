package com.glide.util;

/**
 * A record query that aggregates (counts, sums, ...) instead of returning rows.
 */
public interface IGlideAggregate extends IGlideRecord {

	String getErrorMessage();
}
