package com.glide.transform.sql;

/**
 * SQL Server: identifiers in [ ] with ']' doubled; values as standard string literals, where only
 * the single quote is doubled (a backslash has no special meaning).
 */
public class MSSQLToken extends AbstractSQLToken {

	MSSQLToken() {
		super("[", DBType.MSSQL);
	}

	@Override
	public String escapeValue(String value) {
		if (null == value) {
			return "NULL";
		}
		return "'" + value.replace("'", "''") + "'";
	}

	@Override
	public String escapeIdentifier(String identifier) throws SQLEscapeException {

		if (identifier == null || identifier.trim().isEmpty()) {
			throw new RuntimeException("Cannot quote null/empty identifier");
		}
		if (identifier.contains(".")) {
			throw new SQLEscapeException("SQL identifier cannot contain period");
		}
		if (identifier.length() > 1 && identifier.startsWith(fQuoteString) && identifier.endsWith("]"))
			identifier = identifier.substring(1, identifier.length() - 1);

		return fQuoteString + identifier.replace("]", "]]") + "]";
	}

}
