/*
 * Converts objects to text and reads text back into a requested type.
 */
package com.glide.transform;

public interface Serializer {
    String serialize(Object object);

    <T> T deserialize(String xml, Class<T> type);

}
