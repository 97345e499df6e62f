package com.glide.kmf.commons.util.search;

import java.util.Optional;

/**
 * The outcome of one {@link KMFPatternScanner#scan} call: how many input bytes were used and which
 * pattern, if any, was found at the end of them.
 */
public class KMFScanResult {

    private final int fConsumed;

    private final Optional<KMFPattern> fPattern;

    KMFScanResult(int consumed, Optional<KMFPattern> pattern) {

        fConsumed = consumed;
        fPattern = pattern;
    }

    /**
     * @return the number of input bytes used, including the matched pattern
     */
    public int consumed() {

        return fConsumed;
    }

    /**
     * @return the pattern found, or empty when the input ended without a match
     */
    public Optional<KMFPattern> pattern() {

        return fPattern;
    }
}
