package com.draritra.commons.jdbc.sp.utils;

import com.glide.util.SimpleDateFormatEx;
import com.draritra.commons.jdbc.StoredProcedureParameter;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.SQLException;
import java.text.ParseException;

/**
 * This class is used for handling Date datatypes
 */
public class DateTypeHandler implements SQLTypeHandler {
  /**
   * Sends the in values for the parameter
   *  JDBC requires some of the in and out parameters to be of different types.
   */
  public void setValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, ParseException {
    if (isNullParameterValue(parameter)) {
      // Simply return because there is no value to set.
      return;
    }

    java.sql.Date dateIn = getSQLDateFromString(parameter);
    callableStatement.setDate(parameterIndex, dateIn);
  }

  /**
   * Has the object returned from the procedure cast as the correct type and return it
   */
  public String getValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, IOException {
    java.sql.Date dateOut = callableStatement.getDate(parameterIndex);
    // java.sql.Date.toString always gives yyyy-mm-dd, the same layout setValue parses, so values
    // round-trip.
    return (null != dateOut) ? dateOut.toString() : null;
  }

  /**
   * Returns the Date object from the passed in string parameter
   */
  private java.sql.Date getSQLDateFromString(StoredProcedureParameter parameter) throws ParseException {
    // Input must follow yyyy-MM-dd: four-digit year, two-digit month and day, joined by hyphens.
    SimpleDateFormatEx sdf = new SimpleDateFormatEx("yyyy-MM-dd");
    java.util.Date date = sdf.parse(parameter.getValue());
    // Only the millisecond instant of the parse result is kept in the sql Date.
    return new java.sql.Date(date.getTime());
  }
}
