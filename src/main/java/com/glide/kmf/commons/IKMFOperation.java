/*
 * One KMF operation that maps an input KMFObject to an output KMFObject, or throws
 * CryptoOperationException.
 */
package com.glide.kmf.commons;

public interface IKMFOperation {

  public KMFObject getKMFOutputObject(KMFObject input)
      throws CryptoOperationException;

}
