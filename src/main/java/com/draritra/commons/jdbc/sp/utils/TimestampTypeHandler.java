package com.draritra.commons.jdbc.sp.utils;

import com.glide.util.SimpleDateFormatEx;
import com.glide.util.StringUtil;
import com.draritra.commons.jdbc.StoredProcedureParameter;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

/**
 * This class handles parameters of the JDBC Timestamp type
 */
public class TimestampTypeHandler implements SQLTypeHandler {
  static final char ZERO_PADDING = '0';

  /**
   * This method sends the in values for the parameter
   *  JDBC requires some of the in and out parameters to be of different types.
   */
  @Override
  public void setValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, ParseException {
    if (isNullParameterValue(parameter)) {
      // Simply return because there is no value to set.
      return;
    }

    Timestamp timeStampIn = getSQLTimeStampFromString(parameter);
    callableStatement.setTimestamp(parameterIndex, timeStampIn);
  }

  /**
   * Has the oject returned from the procedure cast as the correct type and return it
   */
  @Override
  public String getValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, IOException {
    Timestamp timestamp  = callableStatement.getTimestamp(parameterIndex);
    // Timestamp.toString gives yyyy-mm-dd hh:mm:ss with trailing fractional zeros trimmed, but
    // always keeps at least one digit, so whole seconds end in ".0".
    return (null != timestamp) ? timestamp.toString() : null;
  }

  /**
   * Returns the Timestamp object from the passed in string parameter
   */
  private Timestamp getSQLTimeStampFromString(StoredProcedureParameter parameter) throws ParseException {

    SimpleDateFormatEx sdf = new SimpleDateFormatEx("yyyy-MM-dd HH:mm:ss");

    // if the value contains fractional seconds split them off from the rest of the timestamp
    String[] time = parameter.getValue().split("\\.");

    // Only the text before the first dot is parsed against yyyy-MM-dd HH:mm:ss. Any piece after a
    // second dot is ignored.
    java.util.Date date = sdf.parse(time[0]);

    // The parsed part carries no fraction, so setNanos below is the only source of sub-second
    // precision.
    Timestamp timestamp = new Timestamp(date.getTime());

    // if time extends past index of seconds set the timestamp nanoseconds
    if(time.length > 1){
      // The fraction digits are padded with '0' to NANO_BASE10_INDEX (9) digits, then parsed as
      // the nanosecond field.
      timestamp.setNanos(Integer.parseInt(StringUtil.pad(time[1], NANO_BASE10_INDEX, ZERO_PADDING, false)));
    }
      return timestamp;
  }
}
