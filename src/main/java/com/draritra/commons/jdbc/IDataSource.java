/*
 * Gathers string keys, display labels, format names and file suffixes used by data-source code
 * into one interface. Any class that implements it can use the constants without qualifying them.
 * Each field is implicitly public, static and final.
 */
package com.draritra.commons.jdbc;

public interface IDataSource {
    String IMPORT_SET_TABLE_NAME = "import_set_table_name";
    String FILE_RETRIEVAL_METHOD = "file_retrieval_method";
    String ATTACHMENT = "Attachment";
    /**
     * The leading space lets this be appended straight after another label.
     */
    String UPLOADED = " (Uploaded)";
    String PROPERTIES = "properties";
    String FILE = "File";
    String FILE_PATH = "file_path";
    String XML_FORMAT = "XML";
    String JSON_FORMAT = "JSON";
    /**
     * The value is a display label that is unlike the constant's name, so compare against the
     * constant rather than a typed literal.
     */
    String SPLITBYLINE_FORMAT = "Custom (Parse by Script)";
    String COLON = ":";
    String ZIPPED = "zipped";
    /**
     * ZIP, CSV_EXTENSION and TMP carry their leading dot, so they append directly to a base file
     * name.
     */
    String ZIP = ".zip";
    String EXCEL = "Excel";
    String EXCEL2007 = "Excel2007";
    String LDAP = "LDAP";
    String CSV_TAB = "CSV (tab)";
    String FORMAT = "format";
    int TWO_K = 2048;
    String CSV = "CSV";
    String CSV_EXTENSION = ".csv";
    String JDBC = "JDBC";
    String TMP = ".tmp";
    String IDS = "ids";
    String MID_SERVER = "mid_server";
    String CONNECTION_STRING = "connection_string";
    String CONNECTION_PATH = "connection_path";
    String LAST_RUN_DATABASE_FIELD = "last_run_database_field";
    String LAST_RUN_DATETIME = "last_run_datetime";
    String USE_LAST_RUN_DATETIME = "use_last_run_datetime";
    String MAXIMUM_ROWS = "maximum_rows";
    String SYS_IMPORT_ROW = "sys_import_row";
    String SQL_STATEMENT = "sql_statement";
    String WORK = "work";
    String JDBC_PASSWORD = "jdbc_password";
    String JDBC_USER_NAME = "jdbc_user_name";
    String CONNECTION_URL = "connection_url";
    String ALL_ROWS_FROM_TABLE = "All Rows from Table";
    String QUERY_TIMEOUT = "query_timeout";
    String CONNECTION_TIMEOUT = "connection_timeout";
    String LAST_SUCCESS_IMPORT_TIME = "last_success_import_time";
    /**
     * OFFSET, LIMIT and SUPPORT_PAGINATION are keys that belong together for paged reads.
     */
    String OFFSET = "offset";
    String LIMIT = "limit";
    String SUPPORT_PAGINATION = "support_pagination";

}
