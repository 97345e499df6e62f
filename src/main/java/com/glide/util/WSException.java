/*
 * A checked exception that WSClient throws when a call returns no content; each constructor
 * forwards to Exception.
 */
package com.glide.util;

public class WSException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WSException()
	{
		super();
	}

	public WSException(String s)
	{
		super(s);
	}

	public WSException(Throwable t)
	{
		super(t);
	}

	public WSException(String s,Throwable t)
	{
		super(s,t);
	}

}
