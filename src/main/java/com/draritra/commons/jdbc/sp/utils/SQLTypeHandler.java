package com.draritra.commons.jdbc.sp.utils;

import com.google.common.collect.ImmutableMap;
import com.draritra.commons.jdbc.StoredProcedureParameter;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Map;

/**
 * Interface class that sets out the in values and gets the output values for specific JDBC types
 */
public interface SQLTypeHandler {

  /** This is the number of digits for nanoseconds in base 10*/
  public static final int NANO_BASE10_INDEX = 9;

  public static final String GMT = "GMT";

  /** This object is the one place to add any special handler types */
  public static final Map<Integer, SQLTypeHandler> TYPE_HANDLER = ImmutableMap.<Integer, SQLTypeHandler>builder()
                                                                              .put(Types.BLOB, new BlobTypeHandler())
                                                                              .put(Types.CLOB, new ClobTypeHandler())
                                                                              .put(Types.BINARY, new BinaryTypeHandler())
                                                                              .put(Types.LONGVARBINARY, new BinaryTypeHandler())
                                                                              .put(Types.VARBINARY, new BinaryTypeHandler())
                                                                              .put(Types.DATE, new DateTypeHandler())
                                                                              .put(Types.TIME, new TimeTypeHandler())
                                                                              .put(Types.TIMESTAMP, new TimestampTypeHandler())
                                                                              .put(Types.DECIMAL, new BigDecimalTypeHandler())
                                                                              .put(Types.NUMERIC, new BigDecimalTypeHandler())
                                                                              .build();

  /** This method sets the appropriate values into the Stored Procedure */
  public void setValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, ParseException, IOException;

  /**
   * This method retrieves the value from the Stored Procedure Parameter.
   *  For most special types this will be where a special string format of the data type is delivered.
   */
  public String getValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, IOException;

  /** This static factory method returns the correct SQLTypeHandler for a given SQLType */
  public static SQLTypeHandler getSQLTypeHandlerFromType(final int sqlType) {
    // The map is immutable and no handler has instance fields, so one instance per type is shared
    // by all calls. BINARY, VARBINARY and LONGVARBINARY each get their own BinaryTypeHandler.
    SQLTypeHandler handler = TYPE_HANDLER.get(sqlType);

    // A type missing from the map, such as VARCHAR or INTEGER, gets a new DefaultTypeHandler on
    // each call.
    if (null != handler)
      return handler;

    // Return a simple String handler for any unknown types
    return new DefaultTypeHandler();
  }

  /**
   * Null parameter values are not set to the Statement.
   *
   * @param parameter : StoreProcedureParameter whose Value can be null
   * @return : true if the parameter value is null
   */
  default boolean isNullParameterValue(StoredProcedureParameter parameter) {
    // Only null counts as missing; any other string reaches the handler's conversion. When this is
    // true, setValue binds nothing; StoredProcedureUtils binds the null itself.
    return parameter.getValue() == null;
  }

}
