package com.glide.transform.transformer;

/**
 * Immutable settings for delimiter separated records, built only through the create methods.
 */
public class DsrConfig {

	// Attributes
	private final String fRecordDelimiter;
	private final String fDelimiterQuote;
	private final char fQuotingEscapeChar;

	/**
	 * Creates a DsrConfig object with only the record delimiter data
	 * 
	 * @param recordDelimiter The value of the record delimiter
	 */
	public static DsrConfig create(String recordDelimiter) {
		// A null quote means no quoting, and char 0 means no quoting escape character;
		// DsrStreamParserStrategy reads 0 the same way.
		return new DsrConfig(recordDelimiter, null, (char) 0);
	}

	/**
	 * Creates a DsrConfig object with available record delimiter and field
	 * delimiter quote data
	 * 
	 * @param recordDelimiter The value of the record delimiter
	 * @param delimiterQuote String pattern for the field delimiter quote -
	 * in the event the delimiter is part of the field data it is escaped by
	 * being enclosed in this quote
	 */
	public static DsrConfig create(String recordDelimiter, String delimiterQuote) {
		// Without an escape character, every occurrence of the quote opens or closes a quoted
		// section.
		return new DsrConfig(recordDelimiter, delimiterQuote, (char) 0);
	}

	/**
	 * Creates a DsrConfig object with available record delimiter, field
	 * delimiter quote and quoting escape character data
	 * 
	 * @param recordDelimiter The value of the record delimiter
	 * @param delimiterQuote String pattern for the field delimiter quote -
	 * in the event the delimiter is part of the field data it is escaped by
	 * being enclosed in this quote
	 * @param quotingEscapeChar char that modifies the previous field
	 * delimiter quote character and does NOT represent a delimiter quote
	 */
	public static DsrConfig create(String recordDelimiter, String delimiterQuote, char quotingEscapeChar) {
		return new DsrConfig(recordDelimiter, delimiterQuote, quotingEscapeChar);
	}

	/**
	 * Private CTOR called by create methods - sets attributes for the object
	 * @param recordDelimiter The value of the record delimiter
	 * @param delimiterQuote String pattern for the field delimiter quote -
	 * in the event the delimiter is part of the field data it is escaped by
	 * being enclosed in this quote
	 * @param quotingEscapeChar char that modifies the previous field
	 * delimiter quote character and does NOT represent a delimiter quote
	 */
	private DsrConfig(String recordDelimiter, String delimiterQuote, char quotingEscapeChar) {
		fRecordDelimiter = recordDelimiter;
		fDelimiterQuote = delimiterQuote;
		fQuotingEscapeChar = quotingEscapeChar;
	}

	/**
	 * Getter for the record delimiter (the separator between one record
	 * 	and another)
	 * @return The value of the record delimiter
	 */
	public String getRecordDelimiter() {
		return fRecordDelimiter;
	}

	/**
	 * Getter for the field delimiter quote
	 * @return The value of the field delimiter quote
	 */
	public String getDelimiterQuote() {
		return fDelimiterQuote;
	}

	/**
	 * Getter for the quoting escape mark, represented as a char data type
	 * @return The quoting escape mark
	 */
	public char getQuotingEscapeChar() {
		return fQuotingEscapeChar;
	}

}
