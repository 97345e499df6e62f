package com.glide.communications;

/**
 * Representation of an HTTP Header
 */
public interface IHTTPHeader
{
    /**
     * Implementations that need appending or ordering override the defaults below. Otherwise the
     * header replaces and is unordered.
     */
    String getName();

    String getValue();

    /**
     * Whether to append this header's value.
     *
     * @return true to indicate it should be appended to an existing header with same name exists, false otherwise
     */
    default boolean isAppend() {
        return false;
    }

    /**
     * @return index to order the headers or -1 for no preference
     */
    default int getOrder() { 
      return -1;
    }

}
