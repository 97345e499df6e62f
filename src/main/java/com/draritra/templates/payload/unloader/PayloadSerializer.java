/*
 * Turns one record into a string payload.
 */
package com.draritra.templates.payload.unloader;

import com.glide.util.IGlideRecord;

public interface PayloadSerializer<T extends IGlideRecord> {
    String serialize(T element);
}
