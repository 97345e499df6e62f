package com.glide.transform.sql;

import java.util.HashMap;
import java.util.Map;

public class SQLTokenFactory {

	private static final Map<ISQLToken.DBType, ISQLToken> dbTypeToTokenMap;

	static {
		dbTypeToTokenMap = new HashMap<ISQLToken.DBType, ISQLToken>();
		dbTypeToTokenMap.put(ISQLToken.DBType.MYSQL, new MySQLToken());
		dbTypeToTokenMap.put(ISQLToken.DBType.MSSQL, new MSSQLToken());
		dbTypeToTokenMap.put(ISQLToken.DBType.ORACLE, new OracleToken());
		dbTypeToTokenMap.put(ISQLToken.DBType.POSTGRES, new PostgreSQLToken());
		dbTypeToTokenMap.put(ISQLToken.DBType.CUSTOM, new CustomToken());
	}

	/**
	 * If the return is null, then it does not exist.
	 * 
	 * @param type
	 *            DBType of the requested SQL escape method
	 * @return ISQLToken - the ISQLToken object for SQL escaping, or null if it
	 *         does not exist
	 */
	public static ISQLToken getSQLEscapeUtil(ISQLToken.DBType type) {
		return dbTypeToTokenMap.get(type);
	}

}
