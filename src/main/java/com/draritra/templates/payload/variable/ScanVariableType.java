/*
 * Immutable description of a scan variable type, built through its nested Builder, with the
 * predefined instances held in ScanVariableTypes. Because nothing in an instance can change after
 * construction, a single instance can be referenced from many ScanVariables.
 */
package com.draritra.templates.payload.variable;

public class ScanVariableType {
    /***
     * A scan variable type.
     */

    private final String fSysId;
    private final String fSysName;
    private final String fScope;
    private final boolean fRunScript;
    private final String fTemplateExecutionScript;

    /**
     * Public, so a type can also be built from a Builder directly; values are copied once, so
     * later Builder changes do not affect the built type.
     */
    public ScanVariableType(Builder builder) {
        fSysId = builder.fSysId;
        fSysName = builder.fSysName;
        fScope = builder.fScope;
        fRunScript = builder.fRunScript;
        fTemplateExecutionScript = builder.fTemplateExecutionScript;
    }

    public String getSysId() {
        return fSysId;
    }

    public String getSysName() {
        return fSysName;
    }

    public String getScope() {
        return fScope;
    }

    public boolean hasRunScript() {
        return fRunScript;
    }

    public String getTemplateExecutionScript() {
        return fTemplateExecutionScript;
    }

    /**
     * Has no constructor arguments and no defaults: unset strings stay null and the run-script
     * flag stays false, and build() accepts any combination.
     */
    public static class Builder {
        private String fSysId;
        private String fSysName;
        private String fScope;
        private boolean fRunScript;
        private String fTemplateExecutionScript;

        public Builder withSysId(String sysId) {
            fSysId = sysId;
            return this;
        }

        public Builder withSysName(String sysName) {
            fSysName = sysName;
            return this;
        }

        public Builder withScope(String scope) {
            fScope = scope;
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

        public ScanVariableType build() {
            return new ScanVariableType(this);
        }
    }
}
