/*
 * Immutable value describing one stored signature: the signed document's id, table and purpose,
 * the signature string, the signed field names, the verification certificate sys id, attachment
 * details, the algorithm, and application and package scopes. Three constructors chain into the
 * full one and fill unspecified values with fixed defaults.
 */
package com.glide.codesigning;

import com.glide.codesigning.interfaces.IKMFSignatureRecord;

import java.security.cert.X509Certificate;
import java.util.List;

public class KMFSignatureRecord implements IKMFSignatureRecord {
    /**
     * Document id, table name and purpose are the same three values that
     * KMFSignatureRecordUniqueIndex compares.
     */
    private final String fDocumentId;
    private final String fTableName;
    private final KMFPurpose fPurpose;
    private final String fSignature;
    private final List<String> fFieldNames;
    private final String fVerificationCertificateSysId;
    private final boolean fIsAttachment;
    private final String fAttachmentRecordSysId;
    private final KMFSignatureAlgorithm fKMFSignatureAlgorithm;
    private final String fScope;
    private final String fPackageScope;

    /**
     * Shortest form: the attachment record sys id becomes the empty string and both scopes become
     * null.
     */
    public KMFSignatureRecord(final String documentId, final String tableName, final KMFPurpose purpose,
                              final String signature, final List<String> fieldNames,
                              final String verificationCertificateSysId, final boolean isAttachment,
                              final KMFSignatureAlgorithm signatureAlgorithm) {
        this(documentId, tableName, purpose, signature, fieldNames, verificationCertificateSysId,
                "", isAttachment, signatureAlgorithm, null, null);
    }

    /**
     * The parameter order differs from the first constructor, because the attachment record sys id
     * comes before isAttachment here; both scopes become null.
     */
    public KMFSignatureRecord(final String documentId, final String tableName, final KMFPurpose purpose,
                             final String signature, final List<String> fieldNames,
                             final String verificationCertificateSysId, final String attachmentRecordSysId,
                             final boolean isAttachment, final KMFSignatureAlgorithm signatureAlgorithm) {

        this(documentId, tableName, purpose, signature, fieldNames, verificationCertificateSysId,
                attachmentRecordSysId, isAttachment, signatureAlgorithm, null, null);
    }

    /**
     * Full constructor, where every other constructor ends up. Values are stored as given with no
     * null checks, and the field-name list is kept as the same reference.
     */
    public KMFSignatureRecord(final String documentId, final String tableName, final KMFPurpose purpose,
                              final String signature, final List<String> fieldNames,
                              final String verificationCertificateSysId, final String attachmentRecordSysId,
                              final boolean isAttachment, final KMFSignatureAlgorithm signatureAlgorithm,
                              final String applicationScope, final String packageScope) {

        fDocumentId = documentId;
        fTableName = tableName;
        fSignature = signature;
        fPurpose = purpose;
        fFieldNames= fieldNames;
        fVerificationCertificateSysId = verificationCertificateSysId;
        fIsAttachment = isAttachment;
        fAttachmentRecordSysId = attachmentRecordSysId;
        fKMFSignatureAlgorithm = signatureAlgorithm;
        fScope = applicationScope;
        fPackageScope = packageScope;
    }

    @Override
    public String getDocumentId() {
        return fDocumentId;
    }

    @Override
    public String getTableName() {
        return fTableName;
    }

    @Override
    public KMFPurpose getPurpose() {
        return fPurpose;
    }

    @Override
    public String getSignature() {
        return fSignature;
    }

    /**
     * Returns the list passed to the constructor as fieldNames.
     */
    @Override
    public List<String> getSignatureFields() {
        return fFieldNames;
    }

    @Override
    public X509Certificate getVerificationCertificate() {
        return null;
    }

    @Override
    public String getAttachmentRecordSysId() {
        return fAttachmentRecordSysId;
    }

    @Override
    public String getVerificationCertificateSysId() {
        return fVerificationCertificateSysId;
    }

    @Override
    public boolean isAttachment() {
        return fIsAttachment;
    }

    @Override
    public KMFSignatureAlgorithm getSignatureAlgorithm() {
        return fKMFSignatureAlgorithm;
    }

    @Override
    public String getScope() {
        return fScope;
    }

    @Override
    public String getPackageScope() {
        return fPackageScope;
    }
}
