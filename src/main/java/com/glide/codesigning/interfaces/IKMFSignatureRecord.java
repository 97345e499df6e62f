/*
 * Read-only view of one stored signature: the record it covers (table and document id), its
 * purpose and scope, the fields it was made over, and the algorithm and certificate used to check
 * it.
 */
package com.glide.codesigning.interfaces;

import com.glide.codesigning.KMFPurpose;
import com.glide.codesigning.KMFSignatureAlgorithm;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The stored signature of one record.
 */
public interface IKMFSignatureRecord {

    String getDocumentId();

    String getTableName();

    KMFPurpose getPurpose();

    String getSignature();

    List<String> getSignatureFields();

    X509Certificate getVerificationCertificate();

    String getAttachmentRecordSysId();

    String getVerificationCertificateSysId();

    boolean isAttachment();

    KMFSignatureAlgorithm getSignatureAlgorithm();

    String getScope();

    String getPackageScope();
}
