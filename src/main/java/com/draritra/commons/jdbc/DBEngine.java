/*
 * Lists database engines; every value except OTHER supports stored procedures.
 */
package com.draritra.commons.jdbc;

public enum DBEngine {
    OTHER,
    MYSQL,
    ORACLE,
    SQLSERVER,
}
