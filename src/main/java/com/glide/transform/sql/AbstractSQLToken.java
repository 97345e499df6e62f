package com.glide.transform.sql;

import java.util.regex.Pattern;

abstract class AbstractSQLToken implements ISQLToken {

	protected final String fQuoteString;
	protected final DBType fDbType;
	private static final Pattern fAllEscapableChars = Pattern.compile("");

	AbstractSQLToken(String quoteString, DBType dbType) {
		fQuoteString = quoteString;
		fDbType = dbType;
	}

	/**
	 * Tests {@code toEscape} against the escapable-character pattern.
	 * 
	 * @param toEscape
	 *            String to check for escapable values
	 * @return boolean - True if the pattern finds a match in {@code toEscape},
	 *         else False
	 */
	protected boolean escapeNeeded(String toEscape) {
		return fAllEscapableChars.matcher(toEscape).find();
	}

	/**
	 * Copies a String to a StringBuilder, escaping special characters.
	 *
	 * @param buf
	 *            StringBuilder to append escaped String to
	 * @param toEscape
	 *            String to be escaped
	 */
	protected void charCopy(StringBuilder buf, String toEscape) {
		int stringLength = toEscape.length();
		for (int i = 0; i < stringLength; ++i) {
			char c = toEscape.charAt(i);

			switch (c) {
			case 0:
				buf.append('\\').append('0');
				break;

			case '\\':
				buf.append('\\').append('\\');
				break;

			case '\'':
				buf.append('\'').append('\'');
				break;

			case '"':
				buf.append('\\').append('"');
				break;

			case ((char) 0x001A):
				buf.append('\\').append('Z');
				break;

			default:
				buf.append(c);
			}
		}
	}

	/**
	 * This should be overridden by any child classes that do not follow default
	 * {@code identifier} quoting.
	 * 
	 * @param identifier
	 *            String should be quoted
	 * @return {@link String} quoted complete SQL identifier
	 */
	protected String quote(String identifier) {
		return identifier;
	}

	/**
	 * This should be overridden by any child classes that do not follow default
	 * {@code value} escaping.
	 * 
	 */
	@Override
	public String escapeValue(String value) {
		if (null == value) {
			return "NULL";
		}

		StringBuilder buf = new StringBuilder((int) (value.length() * 1.1) + 8);

		buf.append('\'');

		if (escapeNeeded(value))
			charCopy(buf, value);
		else
			buf.append(value);

		buf.append('\'');

		return buf.toString();
	}

	/**
	 * This should be overridden by any child classes that do not follow default
	 * SQL identifier escaping.
	 * 
	 */
	@Override
	public String escapeIdentifier(String identifier) throws SQLEscapeException {

		if (identifier == null || identifier.trim().isEmpty()) {
			throw new RuntimeException("Cannot quote null/empty identifier");
		}
		if (identifier.contains(".")) {
			throw new SQLEscapeException("SQL identifier cannot contain period");
		}
		/*
		 * Add the quote string at the start and end unless it is already there.
		 */
		if (!fQuoteString.equals(Character.toString(identifier.charAt(0))))
			identifier = fQuoteString + identifier;
		if (!fQuoteString.equals(Character.toString(identifier.charAt(identifier.length() - 1))))
			identifier += fQuoteString;

		StringBuffer buf = new StringBuffer((int) (identifier.length() * 1.1));

		buf.append("\"");

		for (int i = 1; i < identifier.length() - 1; ++i) {
			char c = identifier.charAt(i);
			switch (Character.toString(c)) {
			case "\"":
				buf.append("\"\"");
				break;
			default:
				buf.append(c);
			}
		}

		buf.append("\"");

		return buf.toString();
	}

}
