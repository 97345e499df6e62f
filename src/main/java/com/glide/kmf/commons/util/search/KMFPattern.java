package com.glide.kmf.commons.util.search;

import java.util.Arrays;

/**
 * A byte sequence to search for with a {@link KMFPatternScanner}.
 */
public class KMFPattern {

    private final byte[] fBytes;

    /**
     * Constructor.
     *
     * @param bytes the sequence (copied); must not be empty, since an empty pattern would match
     *              everywhere without consuming anything
     */
    public KMFPattern(byte[] bytes) {

        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("A search pattern cannot be empty");
        }
        fBytes = bytes.clone();
    }

    /**
     * @return the byte at the given index of the pattern
     */
    byte byteAt(int index) {

        return fBytes[index];
    }

    /**
     * @return the number of bytes in the pattern
     */
    public int length() {

        return fBytes.length;
    }

    @Override
    public boolean equals(Object o) {

        return o instanceof KMFPattern && Arrays.equals(fBytes, ((KMFPattern) o).fBytes);
    }

    @Override
    public int hashCode() {

        return Arrays.hashCode(fBytes);
    }
}
