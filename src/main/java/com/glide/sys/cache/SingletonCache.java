package com.glide.sys.cache;

/**
 * Overrides clearFlushStamp with a no-op, so the stamp survives callers of it.
 */
public class SingletonCache extends BasicSingletonCache implements ILongLivedCache
	{
	/* (non-Javadoc)
	 * @see com.glide.sys.cache.BasicSingletonCache#clearFlushStamp()
	 */
	protected void clearFlushStamp()
		{
		// the flush stamp is intentionally left in place
		}

	}
