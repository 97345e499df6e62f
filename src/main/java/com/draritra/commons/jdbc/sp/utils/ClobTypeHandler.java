package com.draritra.commons.jdbc.sp.utils;

import com.draritra.commons.jdbc.StoredProcedureParameter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

/**
 * This class handles setting a CLOB string into a Stored Procedure
 */
public class ClobTypeHandler implements SQLTypeHandler {
  /**
   * Sets the IN parameters.
   */
  @Override
  public void setValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException {
    if (isNullParameterValue(parameter)) {
      // Simply return because there is no value to set.
      return;
    }

    String data = parameter.getValue();
    // The length passed is the string's char count, which is exactly what the StringReader will
    // deliver.
    callableStatement.setClob(parameterIndex, new StringReader(data), data.length());
  }

  /**
   * returns the string representation of the clob
   *  JDBC requires some of the in and out parameters to be of different types.
   */
  @Override
  public String getValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, IOException {
    return fetchClobAndConvertToString(callableStatement, parameterIndex);
  }

  /**
   * Converts fetched JDBC clob object to a string format
   */
  private String fetchClobAndConvertToString(CallableStatement callableStatement, int parameterIndex)
      throws SQLException, IOException {
    String value = null;
    Clob clob = callableStatement.getClob(parameterIndex);

    if (null != clob) {
      try (Reader reader = clob.getCharacterStream()) {
        value = IOUtils.toString(reader);
      } finally {
        clob.free();
      }
    }

    return value;
  }
}
