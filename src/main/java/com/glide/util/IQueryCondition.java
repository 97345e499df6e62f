package com.glide.util;

/**
 * A condition added to a record query (returned by IGlideRecord.addQuery).
 */
public interface IQueryCondition {
}
