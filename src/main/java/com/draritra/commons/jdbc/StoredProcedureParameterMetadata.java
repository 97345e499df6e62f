/*
 * Captures one stored-procedure parameter's JDBC metadata when it is constructed and records
 * whether every read succeeded. StoredProcedure builds one per parameter and uses its mode and
 * type only when isValid is true. StoredProcedure also attaches a valid instance to the passed
 * parameter. The copy constructor lets StoredProcedureParameter copy it along with the parameter.
 */
package com.draritra.commons.jdbc;

import com.glide.util.Log;

import java.sql.ParameterMetaData;

public class StoredProcedureParameterMetadata {
    private String fClassName;
    private int fMode;
    private int fType;
    private String fTypeName;
    private int fPrecision;
    private int fScale;
    private int fIsNullable;
    private boolean fIsSigned;
    private boolean fIsValid;

    /**
     * Index is 1-based, as JDBC parameter indices are.
     */
    public StoredProcedureParameterMetadata(ParameterMetaData metadata, int index) {
        
        // Any exception from any getter marks the whole snapshot invalid. Fields read before the
        // failure keep their values; later ones stay 0, null or false.
        try {
            fClassName = metadata.getParameterClassName(index);
            fMode = metadata.getParameterMode(index);
            fType = metadata.getParameterType(index);
            fTypeName = metadata.getParameterTypeName(index);
            fPrecision = metadata.getPrecision(index);
            fScale = metadata.getScale(index);
            fIsNullable = metadata.isNullable(index);
            fIsSigned = metadata.isSigned(index);
            // Set last, so it is true only after all eight reads succeed.
            fIsValid = true;
        } catch (Exception e) {
            fIsValid = false;
            Log.warn("ParameterMetaData getXXX(" + index + ") failed: " + e.getMessage());
        }
    }

    public StoredProcedureParameterMetadata(StoredProcedureParameterMetadata spParamMetadata) {
        fClassName = spParamMetadata.fClassName;
        fMode = spParamMetadata.fMode;
        fType = spParamMetadata.fType;
        fTypeName = spParamMetadata.fTypeName;
        fPrecision = spParamMetadata.fPrecision;
        fScale = spParamMetadata.fScale;
        fIsNullable = spParamMetadata.fIsNullable;
        fIsSigned = spParamMetadata.fIsSigned;
        fIsValid = spParamMetadata.fIsValid;
    }

    public String getClassName() {
        return fClassName;
    }

    /**
     * Holds the raw ParameterMetaData mode constant, not MODE_IN/OUT/INOUT; StoredProcedure
     * translates it.
     */
    public int getMode() {
        return fMode;
    }

    public int getType() {
        return fType;
    }

    public String getTypeName() {
        return fTypeName;
    }

    /**
     * toJSONString emits this value under the "length" key.
     */
    public int getPrescision() {
        return fPrecision;
    }

    public int getScale() {
        return fScale;
    }

    /**
     * Returns the ParameterMetaData nullability constant (no nulls, nullable, or unknown), not a
     * boolean.
     */
    public int getIsNullable() {
        return fIsNullable;
    }

    public boolean getIsSigned() {
        return fIsSigned;
    }

    public boolean isValid() {
        return fIsValid;
    }

    /**
     * Includes no validity flag, so an invalid snapshot prints its default field values.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ClassName=").append(fClassName).append(",");
        sb.append("Mode=").append(fMode).append(",");
        sb.append("Type=").append(fType).append(",");
        sb.append("TypeName=").append(fTypeName).append(",");
        sb.append("Precision=").append(fPrecision).append(",");
        sb.append("Scale=").append(fScale).append(",");
        sb.append("IsNullable=").append(fIsNullable).append(",");
        sb.append("IsSigned=").append(fIsSigned);

        return sb.toString();
    }
}
