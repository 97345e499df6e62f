package com.draritra.commons.jdbc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One positional procedure parameter: a mode, a java.sql.Types code, a name and a string value.
 * The mode stays 0 until it is set.
 */
public class StoredProcedureParameter implements IStoredProcedureConstants {
    private int fMode;
    private int fSQLType;
    private String fName;
    private String fValue;
    private StoredProcedureParameterMetadata fMetadata;

    public StoredProcedureParameter() {
        // intentionally blank
    }

    /**
     * The constructor
     *
     * @param mode      The procedure paramater mode (in, out, inout)
     * @param sqlType   The procedure paramater sql type
     * @param name      The procedure paramater name
     * @param value     The procedure paramater value
     */
    public StoredProcedureParameter(String mode, int sqlType, String name, String value) {
        setMode(mode);
        setSQLType(sqlType);
        fName = name;
        fValue = value;
    }

    /**
     * The constructor
     *
     * @param mode      The procedure paramater mode (in, out, inout)
     * @param sqlType   The procedure paramater sql type
     * @param name      The procedure paramater name
     * @param value     The procedure paramater value
     */
    public StoredProcedureParameter(String mode, String sqlType, String name, String value) {
        this(mode, IStoredProcedureConstants.getSQLTypeFromName(sqlType), name, value);
    }

    /**
     * The copy constructor
     *
     * @param spParameter StoredProcedureParameter
     */
    public StoredProcedureParameter(StoredProcedureParameter spParameter) {
        this.fMode = spParameter.fMode;
        this.fSQLType = spParameter.fSQLType;
        this.fName = spParameter.fName;
        this.fValue = spParameter.fValue;
        // The metadata is copied instead of shared, so changing the copy leaves the source
        // untouched.
        this.fMetadata = (spParameter.fMetadata == null) ? null : new StoredProcedureParameterMetadata(spParameter.fMetadata);
    }

    /**
     * Set the paramater mode by string
     *
     * @param mode The parameter mode
     * @return none
     */
    public void setMode(String mode) {
        // Matching ignores case. An unrecognised string, including null, leaves the mode
        // unchanged.
        if (IN.equalsIgnoreCase(mode))
            setMode(MODE_IN);

        if (OUT.equalsIgnoreCase(mode))
            setMode(MODE_OUT);

        if (INOUT.equalsIgnoreCase(mode) || OUTIN.equalsIgnoreCase(mode))
            setMode(MODE_INOUT);
    }

    /**
     * Sets the paramater mode by int
     *
     * @param m The parameter mode
     * @return none
     */
    public void setMode(int m) {
        fMode = m;
    }

    /**
     * Return a paramater mode
     *
     * @return Mode
     */
    public int getMode() {
        return fMode;
    }

    /**
     * Set the parameter type
     *
     * @param t The parameter type name
     * @return none
     */
    public void setSQLType(String t) {
        // An unknown name sets TYPE_UNKNOWN instead of failing.
        int sqlType = IStoredProcedureConstants.getSQLTypeFromName(t);
        setSQLType(sqlType);
    }

    /**
     * Set the parameter type
     *
     * @param t The parameter type
     * @return none
     */
    public void setSQLType(int t) {
        fSQLType = t;
    }

    /**
     * Return the parameter type
     *
     * @return SQLType
     */
    public int getSQLType() {
        return fSQLType;
    }

    /**
     * Set the parameter name
     *
     * @param n The parameter name
     * @return none
     */
    public void setName(String n) {
        fName = n;
    }

    /**
     * Return the parameter name
     *
     * @return Name
     */
    public String getName() {
        return fName;
    }

    /**
     * Set the parameter value
     *
     * @param v The parameter value
     * @return none
     */
    public void setValue(String v) {
        fValue = v;
    }

    /**
     * Return the parameter value as a string
     *
     * @return Value
     */
    public String getValue() {
        return fValue;
    }

    /**
     * Sets the parameter metadata
     *
     * @param metadata StoredProcedureParameterMetadata
     */
    public void setMetadata(StoredProcedureParameterMetadata metadata) {
        fMetadata = metadata;
    }

    /**
     * Returns the parameter metadata
     *
     * @return StoredProcedureParameterMetadata
     */
    public StoredProcedureParameterMetadata getMetadata() {
        return fMetadata;
    }

    /**
     * "content" and "value" hold the same string, and "length" is the metadata precision.
     * org.json's put drops a key whose value is null, so a null value is left out.
     */
    public String toJSONString() throws JSONException {
        JSONObject metadataObj = new JSONObject();

        metadataObj.put("content", getValue());

        if (null != fMetadata) {
            metadataObj.put("length", fMetadata.getPrescision());
            metadataObj.put("type", fMetadata.getType());
            metadataObj.put("class", fMetadata.getClassName());
        }

        JSONObject jsonObj = new JSONObject();

        jsonObj.put("name", fName);
        jsonObj.put("value", fValue);
        jsonObj.put("mode", fMode);
        jsonObj.put("sqlType", fSQLType);
        jsonObj.put("metadata", metadataObj);

        return jsonObj.toString();
    }
}
