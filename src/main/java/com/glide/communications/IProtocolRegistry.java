/*
 * A single load call, with no arguments and no result.
 */
package com.glide.communications;

public interface IProtocolRegistry 
{
    void load();
}
