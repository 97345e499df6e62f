package com.glide.kmf.commons;

/**
 * Enum containing valid key sizes.
 * 
 *
 */
public enum KMFKeySize
{
	KEY_SIZE_128(128),
	KEY_SIZE_192(192),
	KEY_SIZE_256(256),
	KEY_SIZE_2048(2048),
	KEY_SIZE_3072(3072),
	KEY_SIZE_4096(4096),
	KEY_SIZE_384(384),
	KEY_SIZE_512(512);
	
	/* Key size */
	private final int fKeySize;
	
	private KMFKeySize(int aKeySize)
	{
		fKeySize = aKeySize;
	}
	
	/**
	 * 
	 * @return the Key Size value
	 */
	public int getKeySize()
	{
		return this.fKeySize;
	}

	/**
	 * 
	 * @param aKeySize
	 * @return the enum KMFKeySize instance based on the passed keySize, or null if none found
	 */
	public static KMFKeySize forKeySize( int aKeySize )
	{
		// Scans in declaration order. The sizes are distinct, so the order does not change the
		// result.
		for ( KMFKeySize kmfKeySize: KMFKeySize.values() )
		{
			if ( aKeySize == kmfKeySize.getKeySize() )
			{
				return kmfKeySize;
			}
		}
		
		// Unlisted sizes such as 1024 give null, so callers must check.
		return null;
	}
}
