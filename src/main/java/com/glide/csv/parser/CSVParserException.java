package com.glide.csv.parser;

/**
 * CSVParserException is thrown by {@link CSVParser} when the line can't be parsed
 */
public class CSVParserException extends Exception {

    /**
     * Keep this value unchanged so previously serialized instances stay readable.
     */
    private static final long serialVersionUID = -4337391009677785597L;

    public CSVParserException(String msg) {
        // No cause is attached.
        this(msg, null);
    }

    public CSVParserException(String msg, Exception ex) {
        super(msg, ex);
    }
}
