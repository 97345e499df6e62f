package com.glide.kmf.commons.util.search;

import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;

import java.util.Optional;

/**
 * Searches input for the first occurrence of any of several patterns.
 * <p>
 * Bytes before the occurrence go to the output, the occurrence itself is swallowed, and the scan
 * stops right after it. Matches are found within one call's input: the callers hand over whole
 * buffers and have no way to flush held-back bytes, so nothing is held back between calls.
 */
public class KMFPatternScanner {

    private final KMFPattern[] fPatterns;

    /**
     * Constructor.
     *
     * @param patterns the patterns to look for
     */
    public KMFPatternScanner(KMFPattern... patterns) {

        fPatterns = patterns.clone();
    }

    /**
     * Scan input[offset, offset + length) up to and including the first pattern found.
     *
     * @param input  the bytes to scan
     * @param offset where scanning starts
     * @param length how many bytes may be scanned
     * @param output receives the bytes before the match (all bytes if there is none)
     * @return the number of bytes consumed and the pattern found, if any
     */
    public KMFScanResult scan(byte[] input, int offset, int length, KMFByteArrayConsumer output) {

        int end = offset + length;
        for (int i = offset; i < end; i++) {
            for (KMFPattern pattern : fPatterns) {
                if (matchesAt(pattern, input, i, end)) {
                    if (i > offset) {
                        output.accept(input, offset, i - offset);
                    }
                    return new KMFScanResult(i - offset + pattern.length(), Optional.of(pattern));
                }
            }
        }
        if (length > 0) {
            output.accept(input, offset, length);
        }
        return new KMFScanResult(length, Optional.empty());
    }

    private static boolean matchesAt(KMFPattern pattern, byte[] input, int at, int end) {

        if (end - at < pattern.length()) {
            return false;
        }
        for (int j = 0; j < pattern.length(); j++) {
            if (input[at + j] != pattern.byteAt(j)) {
                return false;
            }
        }
        return true;
    }
}
