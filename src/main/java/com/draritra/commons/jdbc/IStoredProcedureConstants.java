/*
 * Defines the integer parameter modes, their string spellings, and a lookup from lowercase SQL
 * type names to java.sql.Types codes. StoredProcedureParameter parses mode strings into these
 * integers and type names through getSQLTypeFromName. StoredProcedure maps JDBC ParameterMetaData
 * modes onto the same integers.
 */
package com.draritra.commons.jdbc;

import com.google.common.collect.ImmutableMap;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public interface IStoredProcedureConstants {
    /**
     * These codes, not the ParameterMetaData mode constants, are what StoredProcedureParameter
     * stores and what output checks compare against.
     */
    int MODE_IN     = 1;
    int MODE_OUT    = 2;
    int MODE_INOUT  = 3;
    /**
     * setMode matches these strings ignoring case, and it treats "outin" the same as "inout".
     */
    String IN      = "in";
    String OUT     = "out";
    String INOUT   = "inout";
    String OUTIN   = "outin";

    String STORED_PROCEDURE_UPDATE_COUNT = "storedProcedureUpdateCount";
    String STORED_PROCEDURE_OUTPUTS = "storedProcedureOutputs";

    /**
     * Arrays.asList gives a fixed-size list, so adding or removing engines fails at runtime.
     */
    List<DBEngine> SUPPORTED_DATABASE_FOR_STORED_PROCEDURES = Arrays.asList(DBEngine.MYSQL, DBEngine.SQLSERVER, DBEngine.ORACLE);

    /**
     * Keys are lowercase and lookups are case-sensitive. Both "int" and "integer" map to
     * Types.INTEGER.
     */
    public static final Map<String, Integer> SQL_TYPES = ImmutableMap.<String, Integer>builder()
        .put("array",           new Integer(Types.ARRAY))
        .put("bigint",          new Integer(Types.BIGINT))
        .put("binary",          new Integer(Types.BINARY))
        .put("bit",             new Integer(Types.BIT))
        .put("blob",            new Integer(Types.BLOB))
        .put("char",            new Integer(Types.CHAR))
        .put("clob",            new Integer(Types.CLOB))
        .put("date",            new Integer(Types.DATE))
        .put("decimal",         new Integer(Types.DECIMAL))
        .put("distinct",        new Integer(Types.DISTINCT))
        .put("double",          new Integer(Types.DOUBLE))
        .put("float",           new Integer(Types.FLOAT))
        .put("int",             new Integer(Types.INTEGER))
        .put("integer",         new Integer(Types.INTEGER))
        .put("java_object",     new Integer(Types.JAVA_OBJECT))
        .put("longvarbinary",   new Integer(Types.LONGVARBINARY))
        .put("longvarchar",     new Integer(Types.LONGVARCHAR))
        .put("null",            new Integer(Types.NULL))
        .put("numeric",         new Integer(Types.NUMERIC))
        .put("other",           new Integer(Types.OTHER))
        .put("real",            new Integer(Types.REAL))
        .put("ref",             new Integer(Types.REF))
        .put("ref_cursor",      new Integer(Types.REF_CURSOR))
        .put("smallint",        new Integer(Types.SMALLINT))
        .put("struct",          new Integer(Types.STRUCT))
        .put("time",            new Integer(Types.TIME))
        .put("timestamp",       new Integer(Types.TIMESTAMP))
        .put("tinyint",         new Integer(Types.TINYINT))
        .put("varbinary",       new Integer(Types.VARBINARY))
        .put("varchar",         new Integer(Types.VARCHAR))
        .build();


    /**
     * For example, "varchar" gives Types.VARCHAR (12), while "VARCHAR" or an unlisted name gives
     * TYPE_UNKNOWN (Integer.MIN_VALUE).
     */
    public static int getSQLTypeFromName(String typeName) {
        return (null != SQL_TYPES.get(typeName)) ? SQL_TYPES.get(typeName).intValue() : IJDBC.TYPE_UNKNOWN;
    }
}
