package com.glide.transform.adapter.exceptions;

/**
 * A generic catch-all exception for AdapterRule processing and management.
 */
public class AdapterRuleException extends Exception
{
	/**
	 * This is a checked base type: every adapter exception extends it, so one catch handles them
	 * all.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * No argument constructor.
	 */
	public AdapterRuleException()
	{
		super();
	}

	public AdapterRuleException(String message)
	{
		super(message);
	}

	public AdapterRuleException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public AdapterRuleException(Throwable cause)
	{
		super(cause);
	}
}
