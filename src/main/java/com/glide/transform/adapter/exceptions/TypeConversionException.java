/*
 * AdapterRuleException subtype thrown by the conversion classes when an output type is unsupported
 * or a value cannot be parsed.
 */
package com.glide.transform.adapter.exceptions;

public class TypeConversionException extends AdapterRuleException {

    private static final long serialVersionUID = 1L;

    /**
     * No argument constructor.
     */
    public TypeConversionException() {
        super();
    }

    public TypeConversionException(String message) {
        super(message);
    }

    /**
     * Builds the message from both parts, so ("abc", "integer") gives "Unable to convert input
     * (abc) to type integer".
     */
    public TypeConversionException(String input, String outputType) {
        super("Unable to convert input (" + input + ") to type " + outputType);
    }

    public TypeConversionException(Throwable cause) {
        super(cause);
    }

}
