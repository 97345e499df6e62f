/*
 * Wraps an input stream so it can be passed around as a scoped API object, and returns the same
 * stream from both unwrap and getStream.
 */
package com.glide.communications;

import com.glide.script.fencing.IScopedApi;

import java.io.InputStream;

public class GlideScriptableInputStream extends AutoClosingInputStream implements IScopedApi
{

	private InputStream fIStream;

	public GlideScriptableInputStream(InputStream iStream)
	{
		// The stream is stored as given with no null check, so passing null makes both getters
		// return null.
		this.fIStream = iStream;
	}

	@Override
	public Object unwrap()
	{
		// Delegates to getStream, so a subclass that overrides getStream also changes what unwrap
		// returns.
		return getStream();
	}

	/** ------------------------------------------------------------------------------------------------
	 *  ---                                    Implement InputStream                                 ---
	 *  ------------------------------------------------------------------------------------------------ */
	@Override
	public InputStream getStream()
	{
		return fIStream;
	}


}
