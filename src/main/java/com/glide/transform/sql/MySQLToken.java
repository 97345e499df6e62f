/*
 * Escapes SQL identifiers by wrapping them in backticks and doubling any backtick inside, while
 * value escaping comes unchanged from the parent class.
 */
package com.glide.transform.sql;

public class MySQLToken extends AbstractSQLToken {

	MySQLToken() {
		super("`", DBType.ORACLE);
	}

	@Override
	public String escapeIdentifier(String identifier) throws SQLEscapeException {

		// Null or blank names raise an unchecked RuntimeException, whereas a period raises the
		// checked SQLEscapeException.
		if (identifier == null || identifier.trim().isEmpty()) {
			throw new RuntimeException("Cannot quote null/empty identifier");
		}
		if (identifier.contains(".")) {
			throw new SQLEscapeException("SQL identifier cannot contain period");
		}
		// Backticks are added only where missing, and the loop below skips the outer characters,
		// so "a`b" becomes "`a``b`".
		if (!fQuoteString.equals(Character.toString(identifier.charAt(0))))
			identifier = fQuoteString + identifier;
		if (!fQuoteString.equals(Character.toString(identifier.charAt(identifier.length() - 1))))
			identifier += fQuoteString;

		StringBuffer buf = new StringBuffer((int) (identifier.length() * 1.1));
		buf.append("`");

		for (int i = 1; i < identifier.length() - 1; ++i) {
			char c = identifier.charAt(i);
			switch (Character.toString(c)) {
			case "`":
				buf.append("``");
				break;
			default:
				buf.append(c);
			}
		}

		buf.append("`");

		return buf.toString();
	}

}
