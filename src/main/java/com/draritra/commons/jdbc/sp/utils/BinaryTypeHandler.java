package com.draritra.commons.jdbc.sp.utils;

import com.draritra.commons.jdbc.StoredProcedureParameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.SQLException;

import org.apache.commons.codec.binary.Base64;

/**
 *  This assumes the binary data is passed into here as a Base-64 encoded String.
 *
 *  This class first checks if the incoming String data is Base-64 encoded. If so, it will then
 *  convert it back to Java binary.
 */
/**
 *  Class used for handling both regular Binary datatypes
 */
public class BinaryTypeHandler implements SQLTypeHandler {
  /**
   * Sends the in values for the parameter
   *  JDBC requires some of the in and out parameters to be of different types.
   */
  public void setValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, IOException {
    if (isNullParameterValue(parameter)) {
      // Simply return because there is no value to set.
      return;
    }

    InputStream dataStream = decodeBase64ToInputStream(parameter);
    if (dataStream != null) {
      // available() on a ByteArrayInputStream is the full decoded byte count, so the whole payload
      // is bound.
      callableStatement.setBinaryStream(parameterIndex, dataStream, dataStream.available());
    }
  }

  /**
   * Has the oject returned from the procedure cast as the correct type and return it
   */
  public String getValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, IOException {
    return encodeBytesToBase64String(callableStatement, parameterIndex);
  }

  /**
   * Decodes the Base64 parameter value into binary data
   *
   * @param parameter - The input parameter value passed into this handler class
   * @return java.io.InputStream - This InputSteam can then be set into the statement as binary data.
   */
  protected InputStream decodeBase64ToInputStream(StoredProcedureParameter parameter)
      throws StoredProcedureException {
    String data = parameter.getValue();

    if (data == null) {
      // setValue already returns on a null value, so this branch serves direct callers such as
      // subclasses.
      return null;
    }

    // Text with characters outside the Base64 alphabet and whitespace is rejected before any
    // decoding is tried.
    if (!Base64.isBase64(data)) {
      throw new StoredProcedureException(StoredProcedureException.Type.NOT_BASE64_ENCODED);
    }

    // Example: "AQID" decodes to the three bytes 1, 2, 3.
    return new ByteArrayInputStream(Base64.decodeBase64(data));
  }

  /**
   * Returns null if no bytes were fetched, otherwise encodes them into a Base64 string
   */
  private String encodeBytesToBase64String(CallableStatement callableStatement, int parameterIndex)
      throws IOException, SQLException {

    byte[] rawBytes = callableStatement.getBytes(parameterIndex);
    // A SQL NULL comes back as null, not as an encoded empty array.
    return (null != rawBytes) ? Base64.encodeBase64String(rawBytes) : null;
  }
}
