/*
 * Binds DECIMAL and NUMERIC stored procedure parameters as BigDecimal and reads them back as plain
 * decimal strings; a null value binds nothing here.
 */
package com.draritra.commons.jdbc.sp.utils;

import com.draritra.commons.jdbc.StoredProcedureParameter;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.SQLException;

public class BigDecimalTypeHandler implements SQLTypeHandler {
  public void setValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException {
    if(isNullParameterValue(parameter))
      return;
    // Text that is not a number, such as "abc", throws NumberFormatException; "1.50" keeps scale
    // 2.
    BigDecimal bigIn = new BigDecimal(parameter.getValue());
    callableStatement.setBigDecimal(parameterIndex, bigIn);
  }

  public String getValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, IOException {
    BigDecimal bigOut = callableStatement.getBigDecimal(parameterIndex);
    // toPlainString avoids exponent form, so 1E+3 becomes "1000".
    return (null != bigOut) ? bigOut.toPlainString() : null;
  }
}
