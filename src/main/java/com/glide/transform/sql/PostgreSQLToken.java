package com.glide.transform.sql;

/**
 * PostgreSQL: identifiers in double quotes (the default); values as standard string literals,
 * where only the single quote is doubled (a backslash has no special meaning).
 */
public class PostgreSQLToken extends AbstractSQLToken {

	PostgreSQLToken() {
		super("\"", DBType.POSTGRES);
	}

	@Override
	public String escapeValue(String value) {
		if (null == value) {
			return "NULL";
		}
		return "'" + value.replace("'", "''") + "'";
	}

}
