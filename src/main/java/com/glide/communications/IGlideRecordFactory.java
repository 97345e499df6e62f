package com.glide.communications;

import com.glide.util.IGlideRecord;

/**
 * For scenarios where GlideRecord creation is not possible and an instance must be provided from an outside source
 */
public interface IGlideRecordFactory {

    IGlideRecord newGlideRecord(String table);

    /**
     * The default always throws, so implementations that need secure records must override it.
     */
    default IGlideRecord newGlideRecordSecure(String table) {
        throw new UnsupportedOperationException("Require concrete implementation to return appropriate secure GlideRecord object");
    }
}
