package com.draritra.commons.jdbc.sp.utils;

import com.glide.util.GlideProperties;
import com.draritra.commons.jdbc.StoredProcedureParameter;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;

/**
 * Utility methods for registering and reading Stored Procedure parameters
 */
public class StoredProcedureUtils {

  private static final String STORED_PROCEDURE_DATA_TYPE_VALIDATION = "glide.stored_proc.data_type.validation";

  /**
   * Registers a Stored Procedure Parameter with the JDBC statement
   *
   * @param callableStatement  This is the JDBC statement object that will be executed against the database
   * @param parameter StoredProcedureParameter
   * @param mode  This represents the mode for the parameter, which are In, Out and InOut
   * @param parameterIndex  Each of the parameters to be registered must be indexed.
   */
  public static void registerParameter(CallableStatement callableStatement, StoredProcedureParameter parameter,
      int mode, int parameterIndex ) throws SQLException, ParseException, IOException  {
    // both INOUT and IN use pretty much the same logic since they always register ALL IN values
    // For INOUT values they register both IN and OUT values and for IN only IN values will be set
    if (1 == mode) {
      // Mode 1 is IN and only binds the value. A mode other than 1, 2 or 3 binds and registers
      // nothing.
      registerINParameter(callableStatement, parameter, parameterIndex);
    }
    if (2 == mode) {
      setOutParameters(callableStatement, parameter, parameterIndex);
    }
    if (3 == mode) {
      registerINParameter(callableStatement, parameter, parameterIndex);
      // INOUT binds the input first, then registers the same index for output with the parameter's
      // own SQL type.
      callableStatement.registerOutParameter(parameterIndex, parameter.getSQLType());
    }
  }

  /**
   * Registers the IN parameter
   */
  private static void registerINParameter(CallableStatement callableStatement, StoredProcedureParameter parameter,
                                          int parameterIndex)throws SQLException, ParseException, IOException {
    // With validation on, a per-type handler converts the string, and a null value is bound as
    // SQL NULL of the parameter's type. With it off, the raw string goes to setObject with no type.
    if(enforceDataTypeValidation()) {
      SQLTypeHandler handler = SQLTypeHandler.getSQLTypeHandlerFromType(parameter.getSQLType());
      if (handler.isNullParameterValue(parameter)) {
        callableStatement.setNull(parameterIndex, parameter.getSQLType());
      } else {
        handler.setValue(callableStatement, parameter, parameterIndex);
      }
    } else {
      callableStatement.setObject(parameterIndex, parameter.getValue());
    }

  }

  /**
   * Set out parameter.
   */
  private static void setOutParameters(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, ParseException, IOException  {

    int sqlType = parameter.getSQLType();

    // For the SQL Server driver, matched by simple class name, OUT parameters are also bound with
    // their input value before registration.
    if ( callableStatement.getClass().getSimpleName().equals("SQLServerCallableStatement")) {
      registerINParameter(callableStatement, parameter, parameterIndex);
    }
    if( callableStatement.getClass().getName().startsWith("oracle.jdbc") &&  sqlType == Types.REF_CURSOR){
      // Oracle driver classes register -10 in place of Types.REF_CURSOR; every other driver keeps
      // the parameter's type.
      sqlType = -10;
    }
    callableStatement.registerOutParameter(parameterIndex, sqlType);
  }


  /**
  * Returns the value from the output parameter
  */
  public static String getOutValue(CallableStatement callableStatement, StoredProcedureParameter parameter, int parameterIndex)
      throws SQLException, IOException {
    if(enforceDataTypeValidation()) {
      return SQLTypeHandler.getSQLTypeHandlerFromType(parameter.getSQLType()).getValue(callableStatement, parameter, parameterIndex);
    } else {
      // Without validation, every output is read with getString, so binary and date values come
      // back in the driver's text form, not Base64 or the handlers' formats.
      return callableStatement.getString(parameterIndex);
    }
  }


  /**
   * Returns the configurable system property value.
   */
  public static boolean enforceDataTypeValidation() {
    // The property is consulted on every register and read call, and defaults to true when unset.
    return GlideProperties.getBoolean(STORED_PROCEDURE_DATA_TYPE_VALIDATION, Boolean.TRUE);
  }

}
