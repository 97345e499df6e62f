/*
 * Mutable bag of context about where an outbound HTTP request came from: table and record,
 * session, transaction, user, scope and caller scope, protocol, domain, plugin and spoke ids,
 * calling artifact and calling source, plus a mid flag. Each value is set independently through
 * setters with no validation, so any unset string stays null and the flag stays false. toString
 * renders the values as one bracketed line for logging.
 */
package com.glide.outbound_http_log;

public class RequestSource {

    /**
     * Plain strings; nothing here checks format or cross-field consistency, so a scope sys id need
     * not match the scope name.
     */
    private String fTable;
    private String fSessionID;
    private String fTransaction;
    private String fTransactionID;
    private String fRecordSysId;
    private String fUserID;
    private String fUserName;
    private String fScopeName;
    private String fScopeSysID;
    private String fCallerScopeSysID;
    private String fCallerScopeName;
    private String fProtocol;
    private String fDomain;
    private String fPluginId;
    private String fSpokeId;
    /**
     * The only non-string field; it defaults to false.
     */
    private boolean fUseMid = false;
    private String fArtifactSysID;
    private String fArtifactType;
    private String fArtifactTable;
    private String fCallingSource;
    private String fOriginatingScopeSysID;

    public String getTable() {
        return fTable;
    }

    public void setTable(String table) {
        this.fTable = table;
    }

    public String getSessionID() {
        return fSessionID;
    }

    public void setSessionID(String sessionID) {
        this.fSessionID = sessionID;
    }

    public String getRecordSysId() {
        return fRecordSysId;
    }

    public void setRecordSysId(String recordSysId) {
        this.fRecordSysId = recordSysId;
    }

    public String getUserID() {
        return fUserID;
    }

    public void setUserID(String userID) {
        this.fUserID = userID;
    }

    /**
     * The scope accessors read and write fScopeName, the name; the sys id lives separately in
     * fScopeSysID.
     */
    public String getScope() {
        return fScopeName;
    }

    public void setScope(String scope) {
        this.fScopeName = scope;
    }

    public String getTransaction() {
        return fTransaction;
    }

    public void setTransaction(String transaction) {
        this.fTransaction = transaction;
    }

    /**
     * The setter for this field is named setfTransactionID, not setTransactionID.
     */
    public String getTransactionID() { return fTransactionID;}

    public void setfTransactionID(String transactionID) {
        this.fTransactionID = transactionID;
    }

    public String getUserName() {
        return fUserName;
    }

    public void setUserName(String username) {
        fUserName = username;
    }

    /**
     * Returns text rather than a boolean: true gives "true" and false gives "false".
     */
    public String getUseMid() {
        return (fUseMid)?"true":"false";
    }

    /**
     * The flag changes only through this setter, which takes a real boolean.
     */
    public void setUseMid(boolean useMid) {
        fUseMid = useMid;
    }

    public String getScopeSysID() {
        return fScopeSysID;
    }

    public void setScopeSysID(String scopeSysID) {
        this.fScopeSysID = scopeSysID;
    }

    public String getProtocol() { return fProtocol; }

    public void setProtocol(String protocol) { this.fProtocol = protocol; }

    public String getDomain() {
        return fDomain;
    }

    public void setDomain(String domain) { this.fDomain = domain; }

    /**
     * The caller scope is kept apart from the request's own scope and from the originating scope
     * further down.
     */
    public String getCallerScopeSysID() {
        return fCallerScopeSysID;
    }

    public void setCallerScopeSysID(String callerScopeSysID) {
        this.fCallerScopeSysID = callerScopeSysID;
    }

    public String getCallerScopeName() {
        return fCallerScopeName;
    }

    public void setCallerScopeName(String callerScopeName) {
        this.fCallerScopeName = callerScopeName;
    }

    /**
     * The calling-artifact accessors map to fArtifactSysID; the artifact type and table have their
     * own accessor pairs.
     */
    public String getCallingArtifact() {
        return fArtifactSysID;
    }

    public void setCallingArtifact(String artifactSysID) {
        this.fArtifactSysID = artifactSysID;
    }

    public String getCallingArtifactType() {
        return fArtifactType;
    }

    public void setCallingArtifactType(String artifactType) {
        this.fArtifactType = artifactType;
    }

    /**
     * Plugin and spoke ids are independent strings, so either may be set without the other.
     */
    public String getPluginId() {
        return fPluginId;
    }

    public void setPluginId(String pluginId) {
        fPluginId = pluginId;
    }

    public String getSpokeId() {
        return fSpokeId;
    }

    public void setSpokeId(String spokeId) {
        fSpokeId = spokeId;
    }

    /**
     * The calling artifact's table is stored in fArtifactTable, separate from fTable above.
     */
    public String getCallingArtifactTable() {
        return fArtifactTable;
    }

    public void setCallingArtifactTable(String artifactTable) {
        this.fArtifactTable = artifactTable;
    }

    public void setCallingSource(String callingSource) { this.fCallingSource = callingSource; }

    public String getCallingSource() { return this.fCallingSource; }

    public String getOriginatingScopeSysID() { return fOriginatingScopeSysID; }

    public void setOriginatingScopeSysID(String originatingScopeSysID) { this.fOriginatingScopeSysID = originatingScopeSysID; }

    @Override
    public String toString() {
        // Prints values under their field names, so the scope name appears as fScopeName=..., and
        // unset values appear as null.
        StringBuilder builder = new StringBuilder();
        // Covers every field except fTransactionID; fUseMid prints as true or false.
        builder.append("RequestSource [fTable=").append(fTable).append(", fSessionID=").append(fSessionID)
                .append(", fTransaction=").append(fTransaction).append(", fRecordSysId=")
                .append(fRecordSysId).append(", fUserID=").append(fUserID).append(", fUserName=")
                .append(fUserName).append(", fScopeName=").append(fScopeName).append(", fScopeSysID=")
                .append(fScopeSysID).append(", fCallerScopeSysID=").append(fCallerScopeSysID)
                .append(", fCallerScopeName=").append(fCallerScopeName).append(", fProtocol=")
                .append(fProtocol).append(", fDomain=").append(fDomain).append(", fPluginId=")
                .append(fPluginId).append(", fSpokeId=").append(fSpokeId).append(", fUseMid=")
                .append(fUseMid).append(", fArtifactSysID=").append(fArtifactSysID).append(", fArtifactType=")
                .append(fArtifactType).append(", fArtifactTable=").append(fArtifactTable)
                .append(", fCallingSource=").append(fCallingSource)
                .append(", fOriginatingScopeSysID=").append(fOriginatingScopeSysID).append("]");
        return builder.toString();
    }

}
