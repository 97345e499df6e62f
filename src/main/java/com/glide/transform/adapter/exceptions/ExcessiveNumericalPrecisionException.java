package com.glide.transform.adapter.exceptions;

/**
 * Thrown by a rule processing engine when the configured number of significant
 * digits has been exceeded.
 */
public class ExcessiveNumericalPrecisionException extends AdapterRuleException
{
	private static final long serialVersionUID = 1L;
	/**
	 * Simple constructor providing the precision detail.
	 */
	public ExcessiveNumericalPrecisionException(String value)
	{
		// The value is inserted as given, and a null becomes the text "null".
		super("Numerical precision of " + value + " exceeds configured limit");
	}
}
