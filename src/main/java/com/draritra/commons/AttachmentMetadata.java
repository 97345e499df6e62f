/*
 * Holds the details of one attachment: table, record id, file name, encryption context id and an
 * invisibility flag, all fixed at construction, plus a content type that can be set later. The
 * upload in AttachmentHttpRequest reads the table, record id, file name and content type.
 */
package com.draritra.commons;

/**
 * Simple container class for attachment metadata
 */
public class AttachmentMetadata {

	private final String fTableName;

	private final String fRecordSysId;

	private final String fFilename;

	/**
	 * Both constructors leave this null until setContentType runs, and the upload then sends
	 * application/octet-stream.
	 */
	private String fContentType;

	private final String fEncryptionContextSysid;

	private final boolean fIsInvisible;

	public AttachmentMetadata(String tableName, String recordSysId, String filename, String encryptionContextSysid) {
		// Boolean.FALSE unboxes to false, so this form marks the attachment as visible.
		this(tableName, recordSysId, filename, encryptionContextSysid, Boolean.FALSE);
	}

	public AttachmentMetadata(String tableName, String recordSysId, String filename, String encryptionContextSysid, boolean isInvisible) {
		fTableName = tableName;
		fRecordSysId = recordSysId;
		fFilename = filename;
		fEncryptionContextSysid = encryptionContextSysid;
		fIsInvisible = isInvisible;
	}

	public String getTableName() {
		return fTableName;
	}

	public String getRecordSysId() {
		return fRecordSysId;
	}

	public String getFilename() {
		return fFilename;
	}

	public String getEncryptionContextSysid() {
		return fEncryptionContextSysid;
	}

	public String getContentType() {
		return fContentType;
	}
	
	public void setContentType(String fContentType) {
		this.fContentType = fContentType;
	}
	
	public boolean isInvisible() { return fIsInvisible; }
}
