package com.draritra.commons.jdbc;

import com.draritra.commons.jdbc.sp.utils.StoredProcedureException;
import com.draritra.commons.jdbc.sp.utils.StoredProcedureUtils;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks the results of one executed CallableStatement: a sequence of result sets and update
 * counts, plus OUT values and cursor outputs. close() closes the statement as well.
 */
public class StoredProcedureExecutionResult {
    private CallableStatement fCallableStatement;
    private boolean fIsResultSet;
    private ResultSet fCurrentResultSet;
    private int fCurrentUpdateCount;
    private Map<Integer, ResultSet> fOutResultSets;
    private List<Integer> fResultSetParameterIndexList;

    /**
     * The constructor
     *
     * @param callableStatement The executed callable statement
     * @param isResultSet Boolean
     */
    public StoredProcedureExecutionResult(CallableStatement callableStatement, boolean isResultSet) throws SQLException {
        this.fCallableStatement = callableStatement;
        this.fIsResultSet = isResultSet;
        // Order matters: both getters depend on fIsResultSet, which must already be set.
        this.fCurrentResultSet = getResultSet();
        this.fCurrentUpdateCount = getUpdateCount();
        this.fOutResultSets = new HashMap<Integer, ResultSet>();
    }

    /**
     * Return the callableStatement object
     *
     * @return callableStatement
     */
    public CallableStatement getCallableStatement() {
        return fCallableStatement;
    }

    /**
     * Return current resultSet
     * @return current resultSet
     */
    public ResultSet getCurrentResultSet() {
        return fCurrentResultSet;
    }

    /**
     * Return update count
     * @return update count
     */
    public int getCurrentUpdateCount() {
        return fCurrentUpdateCount;
    }

    /**
     * Gets a list of result set output parameters index
     * @param spParameters stored procedure spParameters
     * @return List<Integer> a list of result set output parameters index
     */
    public List<Integer> getOutputResultSetParameterIndexList(List<StoredProcedureParameter> spParameters) {
        // Computed once. Later calls return the cached list even if a different parameter list is
        // passed. Indices are 1-based.
        if (null == fResultSetParameterIndexList) {
            fResultSetParameterIndexList = new ArrayList<Integer>();

            for (int i = 0; i < spParameters.size(); i++) {
                StoredProcedureParameter parameter = spParameters.get(i);
                if (hasOutputValue(parameter) && isTypeOfResultSet(parameter)) {
                    fResultSetParameterIndexList.add(i+1);
                }
            }
        }
        return fResultSetParameterIndexList;
    }

    /**
     * Get stored procedure output spParameters
     * @param spParameters stored procedure spParameters
     * @return stored procedure output spParameters map
     */
    public Map<String, StoredProcedureParameter> getOutputs(List<StoredProcedureParameter> spParameters)
            throws SQLException, IOException {
        // Keyed by parameter name in declaration order, with cursor outputs excluded. If two
        // parameters share a name, only the last value is kept.
        Map<String, StoredProcedureParameter> resultParameters = new LinkedHashMap<String, StoredProcedureParameter>();

        for (int i = 0; i < spParameters.size(); i++) {
            StoredProcedureParameter parameter = spParameters.get(i);
            if (hasOutputValue(parameter) && !isTypeOfResultSet(parameter)) {
                int paramIndex = i + 1;
                StoredProcedureParameter outParam = new StoredProcedureParameter(parameter);
                String outputValue = StoredProcedureUtils.getOutValue(getCallableStatement(), parameter, paramIndex);
                outParam.setValue(outputValue);
                resultParameters.put(parameter.getName(), outParam);
            }
        }

        return resultParameters;
    }

    /**
     * Return an output result set from stored procedure
     * @param paramIndex result set output parameter index from stored procedure
     * @return output result set
     */
    public ResultSet getOutputResultSet(int paramIndex) throws SQLException {
        // Each cursor is fetched from the statement only once and cached so close() can release
        // it.
        if (fOutResultSets.containsKey(paramIndex)) {
            return fOutResultSets.get(paramIndex);
        } else {
            try {
                ResultSet outResultSet = getResultSet(paramIndex);
                fOutResultSets.put(paramIndex, outResultSet);
                return outResultSet;
            } catch(Exception e) {
                // Any failure, including a cast failure when the output is not a cursor, is
                // reported with this message.
                throw new StoredProcedureException("Index Error: output parameter at passed in index is NOT a result set. " +
                        "Try calling getOutputResultSetParameterIndexList method to get indices of result sets.");
            }
        }
    }

    /**
     * Checks if it has more results sets or update count
     * @return true if it has more results sets or update count; otherwise false
     */
    public boolean hasMoreResults() {
        // JDBC marks the end of results with no result set and an update count of -1.
        return fIsResultSet || fCurrentUpdateCount != IJDBC.INVALID_UPDATE_COUNT;
    }

    /**
     * Moves to next result set or update count
     * @return true if it has more results sets or update count after the next move; otherwise false
     */
    public boolean nextResult() throws SQLException {
        if (!hasMoreResults()) {
            return false;
        }

        // By default getMoreResults closes the current result set, so the previous
        // fCurrentResultSet must not be used after this call.
        fIsResultSet = fCallableStatement.getMoreResults();
        fCurrentResultSet = getResultSet();
        fCurrentUpdateCount = getUpdateCount();

        if (hasMoreResults()) {
            return true;
        }
        return false;
    }

    /**
     * Closes all result sets and callable statement from execution result
     */
    public void close() throws SQLException {
        // Closes the current result set first, then the cached cursors, then the statement.
        if (fCurrentResultSet != null) {
            fCurrentResultSet.close();
        }

        if (fOutResultSets != null) {
            for (Integer key : fOutResultSets.keySet()) {
                ResultSet rs  = fOutResultSets.get(key);
                if (rs != null) {
                    rs.close();
                }
            }
        }

        if (fCallableStatement != null) {
            fCallableStatement.close();
        }
    }

    private boolean hasOutputValue(StoredProcedureParameter parameter) {
        return IStoredProcedureConstants.MODE_OUT == parameter.getMode()
                || IStoredProcedureConstants.MODE_INOUT == parameter.getMode();
    }

    private boolean isTypeOfResultSet(StoredProcedureParameter parameter) {
        return (parameter.getSQLType() == Types.REF_CURSOR) || (parameter.getSQLType() == IJDBC.ORACLE_TYPES_CURSOR);
    }

    /**
     * An update count is read only when the current result is not a result set.
     */
    private int getUpdateCount() throws SQLException {
        return fIsResultSet ? IJDBC.INVALID_UPDATE_COUNT : fCallableStatement.getUpdateCount();
    }

    private ResultSet getResultSet() throws SQLException {
        return fIsResultSet ? fCallableStatement.getResultSet() : null;
    }

    private ResultSet getResultSet(int index) throws SQLException {
        return (ResultSet)fCallableStatement.getObject(index);
    }
}
