package com.glide.sys.cache;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 A cache provider that exposes its entries as byte channels.
 */
public interface IChannelCacheProvider extends ICacheProvider
 {
 /**
  * Both channel methods can throw IOException for any key.
  */
 WritableByteChannel writeChannel(Object key) throws IOException;
 ReadableByteChannel readChannel(Object key) throws IOException;
 }
