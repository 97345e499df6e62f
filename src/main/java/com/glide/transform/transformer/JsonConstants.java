package com.glide.transform.transformer;

/**
 * Common constants for JSON (de)serialization
 */
public final class JsonConstants {

	/**
	 * Root element, JSONPath
	 */
	public static final char PATH_TOP_CHAR = '$';
	/**
	 * PATH_ALL below is built only from compile-time constants, so it is "$.*" although
	 * PATH_SEPARATOR is declared after it.
	 */
	public static final String PATH_TOP_STRING = "$";
	/**
	 * Wildcard, JSONPath
	 */
	public static final String WILDCARD = "*";
	/**
	 * All elements, JSONPath
	 */
	public static final String PATH_ALL = (JsonConstants.PATH_TOP_STRING + JsonConstants.PATH_SEPARATOR + JsonConstants.WILDCARD); 
	/**
	 * JSONpath separator
	 */
	public static final String PATH_SEPARATOR = ".";
	public static final char PATH_SEPARATOR_CHAR = '.';
	/**
	 * For String.split, which takes a regex; an unescaped dot would match every character.
	 */
	public static final String PATH_SEPARATOR_REGEX = "\\.";
	/**
	 * Escape characters for JSON strings
	 */
	public static final String STRING_ESCAPE_CHARS = "\"\\/bfnrt";
	/**
	 * Array delimiters
	 */
	public static final Character BEGIN_ARRAY = '[';
	public static final Character END_ARRAY = ']';
	public static final char PATH_BRACKET_BEGIN = '[';
	public static final char PATH_BRACKET_END = ']';
	public static final char PATH_QUOTE = '\'';
	
	/**
	 * Deny construction
	 */
	private JsonConstants() { }
}
