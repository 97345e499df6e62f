package com.glide.transform.sql;

/**
 * This interface provides the base method for SQL type escaping methods.
 */

public interface ISQLToken {

	public enum DBType {
		MYSQL, MSSQL, ORACLE, POSTGRES, CUSTOM
	}

	/**
	 * Escapes a value as an SQL string literal.
	 * 
	 * @param value
	 *            String that should be escaped
	 * @return String - escaped String for SQL, "NULL" if {@code value} was null
	 */
	public String escapeValue(String value);

	/**
	 * The default for this varies by implementation
	 * 
	 * @param identifier
	 *            String to be escaped
	 * @return String - escaped SQL identifier
	 * @throws SQLEscapeException
	 */
	public String escapeIdentifier(String identifier) throws SQLEscapeException;

}
