/*
 * Models one scan variable as an immutable record built through a Builder, plus static helpers for
 * the "!!!name!!!" token syntax. getTokenizedName wraps a name, fieldIsVariablized detects a token
 * at the ends of a value or anywhere inside it, and detokenizeVariable strips the markers again.
 * Only the new value can change after building.
 */
package com.draritra.templates.payload.variable;

import com.glide.util.Guid;
import com.glide.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanVariable {
    /**
     * A variable, scoped to a payload.
     * A {@link ScanVariableType} will be reused between {@link ScanVariable}s.
     */

    private final String fSysId;
    private final String fScanInstance;
    private final String fName;
    private final ScanVariableType fType;
    private final String fScope;
    private final String fOriginalValue;
    /**
     * The run-script flag and script are stored on the variable itself; the Builder does not copy
     * them from fType, so they can differ from the type's values.
     */
    private final boolean fRunScript;
    private final String fTemplateExecutionScript;
    /**
     * Not set by the Builder, so it starts null and is the only field that changes after
     * construction; the copy Builder does not carry it over.
     */
    private String fNewValue;
    private final String fSourceId;
    private final String fReferencedTable;

    private ScanVariable(Builder builder) {
        this.fSysId = builder.fSysId;
        this.fScanInstance = builder.fScanInstance;
        this.fName = builder.fName;
        this.fType = builder.fType;
        this.fScope = builder.fScope;
        this.fOriginalValue = builder.fOriginalValue;
        this.fRunScript = builder.fRunScript;
        this.fTemplateExecutionScript = builder.fTemplateExecutionScript;
        this.fSourceId = builder.fSourceId;
        this.fReferencedTable = builder.fReferencedTable;
    }

    public String getSysId() {
        return fSysId;
    }

    public String getScanInstance() {
        return fScanInstance;
    }

    public String getName() {
        return fName;
    }

    public String getTokenizedName() {
        return getTokenizedName(fName);
    }

    public ScanVariableType getType() {
        return fType;
    }

    public String getScope() {
        return fScope;
    }

    public String getOriginalValue() {
        return fOriginalValue;
    }

    public boolean hasRunScript() {
        return fRunScript;
    }

    public String getTemplateExecutionScript() {
        return fTemplateExecutionScript;
    }

    public String getNewValue() {
        return fNewValue;
    }

    public void setNewValue(String newValue) {
        fNewValue = newValue;
    }

    public String getSourceId() {
        return fSourceId;
    }

    public String getReferencedTable() {
        return fReferencedTable;
    }

    /**
     * Fields left unset stay null and the run-script flag stays false; build() does no validation.
     */
    public static class Builder {
        private final String fSysId;
        private String fScanInstance;
        private String fName;
        private ScanVariableType fType;
        private String fScope;
        private String fOriginalValue;
        private boolean fRunScript;
        private String fTemplateExecutionScript;
        private String fSourceId;
        private String fReferencedTable;

        public Builder() {
            // A fresh variable gets a random id from Guid.generateRand; the other constructors
            // keep a given or existing id.
            fSysId = Guid.generateRand();
        }

        public Builder(String sysId) {
            fSysId = sysId;
        }

        /**
         * Copies every built field, including the sys id, so a variable can be rebuilt with a few
         * changes; its new value is not copied.
         */
        public Builder(ScanVariable scanVariable) {
            fSysId = scanVariable.getSysId();
            fScanInstance = scanVariable.getScanInstance();
            fName = scanVariable.getName();
            fType = scanVariable.getType();
            fScope = scanVariable.getScope();
            fOriginalValue = scanVariable.getOriginalValue();
            fRunScript = scanVariable.hasRunScript();
            fTemplateExecutionScript = scanVariable.getTemplateExecutionScript();
            fSourceId = scanVariable.getSourceId();
            fReferencedTable = scanVariable.getReferencedTable();
        }

        public Builder withScanInstance(String scanInstance) {
            fScanInstance = scanInstance;
            return this;
        }

        public Builder withName(String name) {
            fName = name;
            return this;
        }

        public Builder withType(ScanVariableType type) {
            fType = type;
            return this;
        }

        public Builder withScope(String scope) {
            fScope = scope;
            return this;
        }

        public Builder withOriginalValue(String originalValue) {
            fOriginalValue = originalValue;
            return this;
        }

        public Builder withRunScript(boolean runScript) {
            fRunScript = runScript;
            return this;
        }

        public Builder withTemplateExecutionScript(String templateExecutionScript) {
            fTemplateExecutionScript = templateExecutionScript;
            return this;
        }

        public Builder withSourceId(String sourceId) {
            fSourceId = sourceId;
            return this;
        }

        public Builder withReferencedTable(String referencedTable) {
            fReferencedTable = referencedTable;
            return this;
        }

        public ScanVariable build() {
            return new ScanVariable(this);
        }
    }


    /**
     * Tokenising a variable name will wrap it in !!!.
     */
    public static String getTokenizedName(String varName) {
        // Example: "user" becomes "!!!user!!!", and a null name gives "!!!null!!!" through
        // String.format.
        return String.format("!!!%s!!!", varName);
    }

    /**
     * Markers are removed only when fieldIsVariablized accepts the value; for example "!!!user!!!"
     * returns "user", while "user" comes back unchanged.
     */
    public static String detokenizeVariable(String variable) {
        if (fieldIsVariablized(variable)) {
            variable = StringUtil.stripPrefix(variable, "!!!");
            variable = StringUtil.stripSuffix(variable, "!!!");
        }
        return variable;
    }

    /**
     * Three '!', at least one character, then three '!', matched anywhere by find(); the greedy .+
     * spans from the first marker to the last.
     */
    private static final Pattern fVPattern = Pattern.compile("!{3}.+!{3}");
    public static boolean fieldIsVariablized(String fieldValue) {
        // A null value throws NullPointerException here.
        boolean startsWithExclamations = fieldValue.startsWith("!!!");
        boolean endsWithExclamations = fieldValue.endsWith("!!!");
        // Values wrapped at both ends return true at once, even "!!!" alone, which both starts and
        // ends with the marker; others fall back to the pattern, so "id !!!x!!! tail" is also
        // true, while "!!!x" is false.
        if (!(startsWithExclamations && endsWithExclamations)) {
            Matcher matcher = fVPattern.matcher(fieldValue);
            return matcher.find();
        }

        return true;
    }

}
