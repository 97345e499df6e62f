package com.glide.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Reader;
import java.io.StreamCorruptedException;
import java.io.Writer;

/**
 * String serializer
 * <ul>
 * <li>Uses fixed literal to represent a null string (instead of prudent length prefix)</li>
 * <li>Escapes all escape character and delimiter occurrences in the unserialized text</li>
 * </ul>
 *
 */
public class StringSerializer implements ICharStreamSerializer {

    /** Default null literal; serialized without leading and trailing delimiters */
    public static final String SERIALIZED_NULL = "null";

    /** Default leading and trailing delimiters for serialized text */
    public static final char DELIMITER = '\"';

    /** Default escape character in the serialization */
    public static final char ESCAPE_CHAR = '\\';

    /** Default serializer */
    public static final StringSerializer DEFAULT = new StringSerializer();

    /** Literal for null */
    private final String fNull;

    /** Leading delimiter */
    private final char fLeadingDelimiter;

    /** Trailing delimiter */
    private final char fTrailingDelimiter;

    /** Escape character */
    private final char fEscapeChar;

    /** Default */
    public StringSerializer() {
        // Defaults are null as the bare literal null, text in double quotes, and backslash
        // escapes. Example: a"b becomes "a\"b", a\b becomes "a\\b", and the empty string becomes
        // "", which stays distinct from null.
        this(SERIALIZED_NULL, DELIMITER, DELIMITER, ESCAPE_CHAR);
    }

    /** Instance with null literal */
    public StringSerializer(String nullValue) {
        this(nullValue, DELIMITER, DELIMITER, ESCAPE_CHAR);
    }

    /**
     * Creates instance where the leading and trailing delimiters are the same character
     * @param delimiter leading and trailing delimiter
     */
    public StringSerializer(char delimiter) {
        this(SERIALIZED_NULL, delimiter, delimiter, ESCAPE_CHAR);
    }

    /**
     * Creates instance where the leading and trailing delimiters are the same character
     * @param delimiter leading and trailing delimiter
     */
    public StringSerializer(String nullValue, char delimiter) {
        this(nullValue, delimiter, delimiter, ESCAPE_CHAR);
    }

    /**
     * Creates instance the leading and trailing delimiters differently
     * @param leadingDelimiter leading delimiter
     * @param trailingDelimiter trailing delimiter
     */
    public StringSerializer(char leadingDelimiter, char trailingDelimiter) {
        this(SERIALIZED_NULL, leadingDelimiter, trailingDelimiter, ESCAPE_CHAR);
    }

    /**
     * Creates instance the leading and trailing delimiters differently
     * @param leadingDelimiter leading delimiter
     * @param trailingDelimiter trailing delimiter
     */
    public StringSerializer(String nullValue, char leadingDelimiter, char trailingDelimiter) {
        this(nullValue, leadingDelimiter, trailingDelimiter, ESCAPE_CHAR);
    }

    /**
     * Creates instance with a given leading delimiter, trailing delimiter, and escape character
     * @param nullValue literal for null
     * @param leadingDelimiter leading delimiter
     * @param trailingDelimiter trailing delimiter
     * @param escapeChar escape character
     */
    public StringSerializer(String nullValue, char leadingDelimiter, char trailingDelimiter, char escapeChar) {
        // The reader decides by the first character, taking one that matches the null literal's
        // first character as null. A literal starting with the leading delimiter would make every
        // quoted string read as null.
        if (nullValue != null && !nullValue.isEmpty() && nullValue.charAt(0) == leadingDelimiter)
            throw new IllegalArgumentException("null literal value cannot begin with leading delimiter");
        // The reader stops at the first unescaped trailing delimiter. If that were also the escape
        // character, an escaped delimiter could not be told from the end.
        if (trailingDelimiter == escapeChar)
            throw new IllegalArgumentException("escape character must be different than trailing delimiter");
        this.fNull = nullValue;
        this.fLeadingDelimiter = leadingDelimiter;
        this.fTrailingDelimiter = trailingDelimiter;
        this.fEscapeChar = escapeChar;
    }

    @Override
    public void serializeTo(Writer out, Object object) throws IOException {
        if (object == null) {
            // Without a null literal, a null value cannot be written.
            if (this.fNull == null)
                throw new NotSerializableException("null");  // Null literal (unspecified; use length prefix)
            out.append(this.fNull);
            return;
        }
        // Only the escape character and trailing delimiter are escaped. The leading delimiter may
        // appear unescaped in the text because the reader never looks for it after the start.
        out.append(this.fLeadingDelimiter);
        String s = object.toString();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == this.fEscapeChar) {
                out.append(this.fEscapeChar).append(this.fEscapeChar); // escape escape character
                continue;
            }
            if (c == this.fTrailingDelimiter) {
                out.append(this.fEscapeChar).append(this.fTrailingDelimiter); // escape delimiter
                continue;
            }
            out.append(c);
        }
        out.append(this.fTrailingDelimiter);
    }

    @Override
    public String deserializeFrom(Reader in) throws IOException {
        int c = in.read();
        if (c == -1) throw new EOFException();
        // Reads exactly one value and stops right after it, so values written back to back can be
        // read one by one.
        if (this.fNull != null && !this.fNull.isEmpty() && c == this.fNull.charAt(0)) {
            for (int i = 1; i < this.fNull.length(); ++i) {
                c = in.read();
                if (c == -1) throw new EOFException();
                if (c != this.fNull.charAt(i)) throw new StreamCorruptedException("expected null literal: " + this.fNull);
            }
            return null;
        }
        if (c != this.fLeadingDelimiter) throw new StreamCorruptedException(String.format("expected leading delimiter: (%c)", this.fLeadingDelimiter));
        StringBuilder sb = new StringBuilder(128);
        while (true) {
            c = in.read();
            if (c == this.fTrailingDelimiter) break;    // end of string
            if (c == -1) throw new EOFException();
            if (c == this.fEscapeChar) {
                c = in.read();
                if (c == -1) throw new EOFException();
                // After an escape only the escape character or trailing delimiter may follow.
                // Anything else is treated as corrupt input.
                if (c != this.fEscapeChar && c != this.fTrailingDelimiter) {
                    throw new StreamCorruptedException(String.format("expected escaped escape char (%c) or escaped trailing delimiter (%c)", this.fEscapeChar, this.fTrailingDelimiter));
                }
            }
            sb.append((char)c);
        }
        return sb.toString();
    }
}
