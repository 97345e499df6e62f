/*
 * Content serializer that forwards construction to AKMFCodeSigningSerializer, optionally with a
 * string comparator. Its serialize method for a single record always throws
 * UnsupportedOperationException.
 */
package com.glide.codesigning;

import com.glide.codesigning.interfaces.AKMFCodeSigningSerializer;
import com.glide.util.IGlideRecord;

import java.io.InputStream;
import java.util.Comparator;

public class KMFSignatureContentSerializer extends AKMFCodeSigningSerializer {

    public KMFSignatureContentSerializer(){
        super();
    }
    public KMFSignatureContentSerializer(final Comparator<String> comparator) {
        super(comparator);
    }

    @Override
    public InputStream serialize(final IGlideRecord recordToSerialize) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Unsupported Operation");
    }
}
