/*
 * Inherits the default SQL escaping, with a double quote as quote string.
 */
package com.glide.transform.sql;

public class CustomToken extends AbstractSQLToken {

	CustomToken() {
		super("\"", DBType.ORACLE);
	}

}
