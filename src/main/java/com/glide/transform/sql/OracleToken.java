/*
 * Overrides value escaping so that single quotes are doubled, NUL and 0x1A get backslash escapes,
 * and backslashes and double quotes pass through.
 */
package com.glide.transform.sql;

public class OracleToken extends AbstractSQLToken {

	OracleToken() {
		super("\"", DBType.ORACLE);
	}

	@Override
	public String escapeValue(String value) {
		// Null gives the bare NULL keyword, not a quoted string.
		if (null == value) {
			return "NULL";
		}

		StringBuffer buf = new StringBuffer((int) (value.length() * 1.1));

		buf.append("'");

		int stringLength = value.length();
		for (int i = 0; i < stringLength; ++i) {
			char c = value.charAt(i);
			switch (c) {
			case 0:
				buf.append('\\').append('0');
				break;

			// For example, O'Brien becomes 'O''Brien'.
			case '\'':
				buf.append("''");
				break;

			case ((char) 0x001A):
				buf.append('\\').append('Z');
				break;

			default:
				buf.append(c);
			}
		}

		buf.append("'");

		return buf.toString();
	}

}
