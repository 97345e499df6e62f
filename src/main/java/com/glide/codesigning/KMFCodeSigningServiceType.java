/*
 * Operation selector that KMFMetadataCodeSigningService.execute switches on to choose which
 * command runs.
 */
package com.glide.codesigning;

public enum KMFCodeSigningServiceType {
    SIGN,
    VERIFY,
    VERIFY_AND_RESIGN,
}
