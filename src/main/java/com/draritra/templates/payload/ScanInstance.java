/*
 * Holds the identifiers of one scan instance: its own id, a source id and a referenced table, all
 * fixed at construction.
 */
package com.draritra.templates.payload;

public class ScanInstance {
    private final String fScanInstanceId;
    private final String fSourceID;
    private final String fReferencedTable;
    /**
     * The only mutable field; it stays null until setTemplateId is called.
     */
    private String fTemplateId;

    public ScanInstance(String scanInstanceId, String sourceID, String referencedTable) {
        fScanInstanceId = scanInstanceId;
        fSourceID = sourceID;
        fReferencedTable = referencedTable;
    }

    public String getScanInstanceId() {
        return fScanInstanceId;
    }

    public String getSourceID() {
        return fSourceID;
    }

    public String getReferencedTable() {
        return fReferencedTable;
    }

    public String getTemplateId() {
        return fTemplateId;
    }

    public void setTemplateId(String templateId) {
        fTemplateId = templateId;
    }
}
