package com.draritra.commons.jdbc.sp.utils;

import com.draritra.commons.jdbc.StoredProcedureParameter;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Class used for handling Blob datatypes
 */
public class BlobTypeHandler extends BinaryTypeHandler {
  /**
   * Sends the in values for the parameter
   *  JDBC requires some of the in and out parameters to be of different types.
   */
  @Override
  public void setValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, IOException{
    if (isNullParameterValue(parameter)) {
      // Simply return because there is no value to set.
      return;
    }

    InputStream dataStream = decodeBase64ToInputStream(parameter);
    if (dataStream != null) {
      // Same decoding as the parent, but bound with setBlob, using the full decoded byte count as
      // the length.
      callableStatement.setBlob(parameterIndex, dataStream, dataStream.available());
    }
  }
}
