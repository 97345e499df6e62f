package com.draritra.commons.jdbc.sp.utils;

import com.glide.util.SimpleDateFormatEx;
import com.draritra.commons.jdbc.StoredProcedureParameter;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.text.ParseException;
import java.util.Date;

/**
 * This class hanles parameters of Time JDBC types
 */
public class TimeTypeHandler implements SQLTypeHandler {

  /**
   * Sends the in values for the parameter
   *  JDBC requires some of the in and out parameters to be of different types.
   */
  @Override
  public void setValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, ParseException {
    if (isNullParameterValue(parameter)) {
      // Simply return because there is no value to set.
      return;
    }

    java.sql.Time timeIn = getSQLTimeFromString(parameter);
    callableStatement.setTime(parameterIndex, timeIn);
  }

  /**
   * Has the oject returned from the procedure cast as the correct type and return it
   */
  @Override
  public String getValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, IOException {
    java.sql.Time time = callableStatement.getTime(parameterIndex);
    if (time == null){
      return null;
    }

    // Keep only the millisecond part of the time value.
    long fraction = time.getTime()%1000;

    // if a fractional part is present append it to the time string.
    if (fraction > 0) {
      // Example: 12:30:45 plus 250 ms gives "12:30:45.250". The millisecond remainder is appended
      // zero-padded to three digits.
      return time.toString() + "." + String.format("%03d", fraction);
    }

    // A zero millisecond part gives the plain HH:mm:ss form.
    return time.toString();
  }

  /**
   * Returns the Time object from the passed in string parameter
   */
  private java.sql.Time getSQLTimeFromString(StoredProcedureParameter parameter) throws ParseException {
    // The pattern depends only on whether a dot is present: "08:15:30" uses HH:mm:ss, and
    // "08:15:30.123" uses the fractional pattern.
    String value = parameter.getValue();
    int dot = value.indexOf(".");
    SimpleDateFormatEx sdf;
    // Check whether there is any periods [.] in the time value
    if (dot == -1){
    // without a fractional part, parse with second precision
      sdf = new SimpleDateFormatEx("HH:mm:ss");
    } else {
    // Otherwise parse including the fractional seconds
      value = value.substring(0, dot + 1) + (value.substring(dot + 1) + "000").substring(0, 3);
      sdf = new SimpleDateFormatEx("HH:mm:ss.SSS");
    }

    java.util.Date date = sdf.parse(value);
    // Only the millisecond instant of the parse result is kept in the sql Time.
    return new java.sql.Time(date.getTime());
  }
}
