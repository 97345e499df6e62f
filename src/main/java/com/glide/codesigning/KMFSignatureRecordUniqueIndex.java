/*
 * Key made of document id, table name and purpose, usable in both hash-based and sorted
 * collections. equals and hashCode use all three fields, and compareTo orders by document id, then
 * purpose id, then table name.
 */
package com.glide.codesigning;

import java.util.Comparator;
import java.util.Objects;

public class KMFSignatureRecordUniqueIndex implements Comparable<KMFSignatureRecordUniqueIndex>{
    private final String fDocumentId;
    private final String fTableName;
    private final KMFPurpose fPurpose;

    public KMFSignatureRecordUniqueIndex(final String documentId, final String tableName, final KMFPurpose purpose) {
        fDocumentId = documentId;
        fTableName = tableName;
        fPurpose = purpose;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KMFSignatureRecordUniqueIndex that = (KMFSignatureRecordUniqueIndex) o;
        // Purposes are compared by identity, which is sufficient for enum constants.
        return Objects.equals(fDocumentId, that.fDocumentId) && Objects.equals(fTableName, that.fTableName) && fPurpose == that.fPurpose;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fDocumentId, fTableName, fPurpose);
    }

    public String getDocumentId() {
        return fDocumentId;
    }

    public String getTableName() {
        return fTableName;
    }

    public KMFPurpose getPurpose() {
        return fPurpose;
    }

    @Override
    public int compareTo(final KMFSignatureRecordUniqueIndex o) {
        // Purpose is compared by its id string, not by declaration order: INTEGRATION_HUB
        // ("integration_hub") sorts before MID_SCRIPT ("mid_script"). Because the ids are
        // distinct, this ordering agrees with equals. The document id and table name must be
        // non-null here, because comparing calls compareTo on them.
        final Comparator<KMFSignatureRecordUniqueIndex> comparator = Comparator
                .comparing(KMFSignatureRecordUniqueIndex::getDocumentId)
                .thenComparing(kmfSignatureRecordUniqueIndex -> kmfSignatureRecordUniqueIndex.getPurpose().getKmfPurpose())
                .thenComparing((KMFSignatureRecordUniqueIndex::getTableName));
        return comparator.compare(this ,o);
    }

    @Override
    public String toString() {
        return "KMFSignatureRecordUniqueIndex{" +
                "fDocumentId='" + fDocumentId + '\'' +
                ", fTableName='" + fTableName + '\'' +
                ", fPurpose=" + fPurpose +
                '}';
    }
}
