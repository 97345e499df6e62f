package com.draritra.commons.jdbc.sp.utils;

import com.draritra.commons.jdbc.StoredProcedureParameter;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * This class is used for handling unknown datatypes and returns a string
 */
public class DefaultTypeHandler implements SQLTypeHandler {

  /**
   * For default types the value is set as an object of the parameter's SQL type
   */
  public void setValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException {
    if (isNullParameterValue(parameter)) {
      // Simply return because there is no value to set.
      return;
    }

    // The raw string goes to the driver together with the target SQL type, and the driver does the
    // conversion.
    callableStatement.setObject(parameterIndex, parameter.getValue(), parameter.getSQLType());
  }

  /**
   * Has the oject returned from the procedure cast as the correct type and return it
   */
  public String getValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, IOException {


    String stringOut = null;
    try {
      // Every unmapped type is read with getString, so the result is the driver's own text form.
      // Any SQLException reaches the caller unchanged.
      stringOut = callableStatement.getString(parameterIndex);
    } catch (SQLException e) {
      throw e;
    }

    return stringOut;
  }
}
