/*
 * Looks up keys by ID and returns an Optional, so a missing key is never signalled by null.
 */
package com.glide.kmf.commons;

import java.util.Optional;

public interface IKMFKeySource {

  public Optional<KMFKeyWrapper> getKeyById(String keyId);

}
