/*
 * Holds JDBC operation names, driver class names, URL prefixes and integer sentinels shared by the
 * stored-procedure classes.
 */
package com.draritra.commons.jdbc;

public interface IJDBC {
    String DELETE = "delete";
    String INSERT = "insert";
    String UPDATE = "update";
    String SELECT = "select";
    String PROCEDURE = "procedure";
    String MODE = "mode";
    String SQL_TYPE= "sql_type";
    String WHERE = "where";
    String JDBC_DRIVER = "jdbc_driver";
    String JDBC_DRIVER_JAR = "jdbc_driver_jar";
    String COUNT_ROWS = "count_rows";
    String TOTAL_ROWS = "total_rows";
    String JDBC_ORACLE_PREFIX = "jdbc:oracle:thin:";
    String JDBC_SQLSERVER_PREFIX = "jdbc:sqlserver:";
    String JDBC_MYSQL_PREFIX = "jdbc:mysql:";
    String JDBC_SQLSERVER_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    String JDBC_MYSQL_DRIVER = "org.mariadb.jdbc.Driver";
    String JDBC_ORACLE_DRIVER = "oracle.jdbc.OracleDriver";

    /**
     * getSQLTypeFromName returns this for any type name it cannot map.
     */
    public static final int TYPE_UNKNOWN          = Integer.MIN_VALUE;
    /**
     * Same value JDBC getUpdateCount gives when no update count remains; hasMoreResults compares
     * against it.
     */
    public static final int INVALID_UPDATE_COUNT  = -1;
    /**
     * isTypeOfResultSet treats this code, like Types.REF_CURSOR, as a result-set output.
     */
    public static final int ORACLE_TYPES_CURSOR   = -10;

}
