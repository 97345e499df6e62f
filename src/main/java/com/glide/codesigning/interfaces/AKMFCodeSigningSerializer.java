package com.glide.codesigning.interfaces;

import com.glide.util.IGlideRecord;

import java.io.InputStream;
import java.util.Comparator;

/**
 * Turns a record's signed fields into the byte stream that is signed, fields in comparator order.
 */
public abstract class AKMFCodeSigningSerializer {

    /** Orders the field names; natural order by default. */
    protected final Comparator<String> fComparator;

    protected AKMFCodeSigningSerializer() {
        this(Comparator.naturalOrder());
    }

    protected AKMFCodeSigningSerializer(final Comparator<String> comparator) {
        fComparator = comparator;
    }

    /**
     * @param record the record to serialize
     * @return the bytes to sign
     */
    public abstract InputStream serialize(IGlideRecord record);
}
