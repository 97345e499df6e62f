package com.draritra.commons.jdbc;

import com.glide.util.StringUtil;
import com.draritra.commons.jdbc.sp.utils.StoredProcedureUtils;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Calls a stored procedure through a CallableStatement. Parameters are positional: entry i of
 * fParameters and of fExpectedParameters binds to JDBC index i + 1. The statement is prepared once
 * and then reused.
 */
public class StoredProcedure {
    ArrayList fExpectedParameters;
    AbstractList fParameters;
    CallableStatement fCallStatement;
    Connection fConnection;
    String fDbName;
    String fName;
    /**
     * When remap applies, expected modes and types come from the driver's parameter metadata
     * instead of from the passed parameters.
     */
    private boolean fParameterRemap = true;

    /**
     * The constructor
     *
     * @param connection    The active java.sql Connection
     * @param name          The name of the stored procedure
     * @param params        List of StoredProcedureParameters
     */
    public StoredProcedure(Connection connection, String name, AbstractList params) {
        this(connection, null, name, params);
    }

    /**
     * The constructor
     *
     * @param connection    The active java.sql Connection
     * @param dbName        The name of the database that Stored Procedure belongs to
     * @param name          The name of the stored procedure
     * @param params        List of StoredProcedureParameters
     */
    public StoredProcedure(Connection connection, String dbName, String name, AbstractList params) {
        fConnection = connection;
        fDbName = dbName;
        fName = name;
        fParameters = params;
        fExpectedParameters = new ArrayList();
    }

    /**
     * Returns procedure name
     *
     * @return The procedure name
     */
    public String getName() {
        return fName;
    }

    /**
     * Allow/Disallow fExpectedParameters remap
     *
     * @param parameterRemap Boolean
     * @return none
     */
    public void setParameterRemap(boolean parameterRemap) {
        this.fParameterRemap = parameterRemap;
    }

    private boolean isParameterRemapAllowed() {
        // Remap is always allowed unless data type validation is enforced; in that case it follows
        // fParameterRemap.
        return !StoredProcedureUtils.enforceDataTypeValidation() || fParameterRemap;
    }

    /**
     * Sets the procedure expected parameters fExpectedParameters
     *
     * @param modes The procedure's fExpectedParameters modes
     * @param types The procedures' fExpectedParameters types
     * @return none
     */
    public void setProcedureParameterMap(AbstractList modes, AbstractList types) {
        // modes and types are read in parallel, so types needs at least as many entries as modes.
        // Each call appends, so a second call doubles the expected list.
        for (int i = 0; i < modes.size(); i++) {
            Integer mode = (Integer) modes.get(i);
            Integer type = (Integer) types.get(i);

            StoredProcedureParameter spp = new StoredProcedureParameter();
            spp.setMode(mode.intValue());
            spp.setSQLType(type.intValue());

            fExpectedParameters.add(spp);
        }
    }

    /**
     * Return the callStatement object
     *
     * @return callStatement
     */
    public CallableStatement getCallStatement() throws SQLException {
        // The call string is built from fParameters on first use. Parameters added afterwards do
        // not change the number of placeholders.
        if (fCallStatement != null)
            return fCallStatement;

        fCallStatement = fConnection.prepareCall(getCallString());

        return fCallStatement;
    }

    /**
     * Return StoredProcedureExecutionResult object
     *
     * @return spExecutionResult
     */
    public StoredProcedureExecutionResult doExecute() throws SQLException, ParseException, IOException {
        // Registration sets up every parameter on the cached statement before it runs, so outputs
        // can be read from it afterwards.
        registerProcedureParameters();

        CallableStatement callableStatement = getCallStatement();
        boolean isResultSet = callableStatement.execute();
        StoredProcedureExecutionResult spExecutionResult = new StoredProcedureExecutionResult(callableStatement, isResultSet);

        return spExecutionResult;
   }

    /**
     * Executes the procedure and returns a result if any
     *
     * @return The result of the procedure execution
     */
    public ResultSet execute() throws SQLException, ParseException, IOException {
        registerProcedureParameters();

        // Under JDBC, executeQuery fails when the procedure produces no result set. Use doExecute
        // for update counts or multiple results.
        return getCallStatement().executeQuery();
    }

    /**
     * Gets a list of output parameters
     *
     * @return Outputs
     */
    public ArrayList getOutputs() throws SQLException {
        // Returns OUT and INOUT values as strings in parameter order and skips IN parameters. Only
        // meaningful after execution.
        ArrayList outputs = new ArrayList();
        for (int i = 0; i < fExpectedParameters.size(); i++) {
            StoredProcedureParameter expectedParameter = (StoredProcedureParameter) fExpectedParameters.get(i);
            int paramOffset = i + 1;
            switch (expectedParameter.getMode()) {
                case IStoredProcedureConstants.MODE_OUT:
                case IStoredProcedureConstants.MODE_INOUT:
                    outputs.add(getObjectValue(paramOffset));
                    break;
            }
        }
        return outputs;
    }

    /**
     * Gets the value of a parameters at a specific get offset
     * Converts the binary value into a comma separated list of decimals (one per byte)
     *
     * @param offset The parameter index
     * @return The parameters value
     */
    private String getObjectValue(int offset) throws SQLException {
        // byte[] values become comma-separated signed decimals. For example, {1, -1} gives "1,-1".
        Object o = getCallStatement().getObject(offset);
        if (o == null)
            return null;
        byte[] b = new byte[1];
        if (o.getClass().isInstance(b)) {
            ArrayList al = new ArrayList();
            b = (byte[]) o;
            for (int i=0; i < b.length; i++) {
                byte c = b[i];
                al.add(String.valueOf(new Byte(c).intValue()));
            }
            o = StringUtil.join(al, ",");
        }

        return o.toString();
    }

    /**
     * Verifies procedure's inputs/expected
     *
     * @return none
     */
    private void verifyInputs() throws SQLException {
        // An empty expected list leaves nothing to compare against.
        if (fExpectedParameters.size() == 0) return;

        if (fExpectedParameters.size() != fParameters.size()) {
            throw new SQLException("Incorrect parameter count: procedure expecting " +
                fExpectedParameters.size() + ", while we have " + fParameters.size());
        }
    }

    /**
     * Generate the procedure's parameters from param meta data
     *
     * @return none
     */
    private void generateProcedureParameters() throws SQLException {
        // Builds the expected list from driver metadata. The number of passed parameters must
        // equal the placeholder count exactly.
        ParameterMetaData paramMetaData = getCallStatement().getParameterMetaData();

        int paramCount = paramMetaData.getParameterCount();
        if (fParameters.size() != paramCount) {
            throw new SQLException("Incorrect parameter count: procedure expecting " +
                paramCount + ", while we have " + fParameters.size());
        }

        for (int dbParameterIndex = 1; dbParameterIndex <= paramCount; dbParameterIndex++) {
            StoredProcedureParameterMetadata spParamMetadata = new StoredProcedureParameterMetadata(paramMetaData, dbParameterIndex);
            StoredProcedureParameter passedParameter = (StoredProcedureParameter)fParameters.get(dbParameterIndex-1);
            StoredProcedureParameter expectedParameter;

            // Uses a copy of the passed parameter when remap is off or the driver could not
            // describe this index.
            if (!isParameterRemapAllowed() || null == spParamMetadata || !spParamMetadata.isValid()) {
                expectedParameter = new StoredProcedureParameter(passedParameter);
            } else {
                expectedParameter = new StoredProcedureParameter();

                int parameterMode = spParamMetadata.getMode();
                int parameterType = spParamMetadata.getType();
                expectedParameter.setSQLType(parameterType);

                setExpectedParameterMode(expectedParameter, parameterMode);
            }

            fExpectedParameters.add(expectedParameter);

            // Metadata is attached to the passed parameter whenever it was read, even when remap
            // is off.
            if (null != spParamMetadata && spParamMetadata.isValid()) {
                passedParameter.setMetadata(spParamMetadata);
            }
        }
    }

    /**
     * Set a parameter to it's designated mode
     *
     * @param expectedParameter The procedure's expected parameter
     * @param parameterMode     The JDBC parameter mode from the parameter meta data
     */
    private void setExpectedParameterMode(StoredProcedureParameter expectedParameter, int parameterMode) {
        // Any other mode, such as parameterModeUnknown, leaves the mode at 0, which matches none
        // of IN, OUT or INOUT.
        switch (parameterMode) {
        case ParameterMetaData.parameterModeIn:
            expectedParameter.setMode(IStoredProcedureConstants.MODE_IN);
            break;
        case ParameterMetaData.parameterModeOut:
            expectedParameter.setMode(IStoredProcedureConstants.MODE_OUT);
            break;
        case ParameterMetaData.parameterModeInOut:
            expectedParameter.setMode(IStoredProcedureConstants.MODE_INOUT);
            break;
        }
    }

    /**
     * Register procedure's parameters on the call statement
     *
     * @return none
     */
    private void registerProcedureParameters() throws SQLException, ParseException, IOException {
        // Generated only once. A list preset through setProcedureParameterMap skips the metadata
        // lookup entirely.
        if (fExpectedParameters.isEmpty())
            generateProcedureParameters();
        verifyInputs();

        for (int i = 0; i < fExpectedParameters.size(); i++) {
            StoredProcedureParameter expectedParameter = (StoredProcedureParameter) fExpectedParameters.get(i);
            StoredProcedureParameter passedParameter = (StoredProcedureParameter) fParameters.get(i);
            int parameterIndex = i + 1;
            // The mode comes from the expected list and the value from the passed one.
            StoredProcedureUtils.registerParameter(getCallStatement(), passedParameter, expectedParameter.getMode(),
                    parameterIndex);
        }
    }

    /**
     * Build and return the formatted call string
     *
     * @return The Procedure call string
     */
    private String getCallString() {
        // For example, three parameters with dbName "db" give "{call db.proc(?, ?, ?)}". With no
        // parameters and no dbName the result is "{call proc}", without parentheses.
        String args = "";
        if (fParameters.size() > 0) {
            args = "(";

            for (int i = 0; i < fParameters.size() - 1; i++)
                args = args + "?, ";

            args = args + "?)";
        }

        return "{call " + (StringUtil.notNil(fDbName) ? fDbName + "." : "") + fName + args + "}";
    }
}
