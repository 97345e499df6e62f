package com.glide.util;

/**
 * Checks a template parameter before it is put in the text.
 */
public interface IParameterValidator {

	boolean validateParameter(String name, String value);
}
