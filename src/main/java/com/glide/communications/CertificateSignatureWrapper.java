/*
 * Wraps an X.509 certificate's signature bytes so that certificates can be compared and hashed by
 * that content. equals and hashCode both go through Arrays over the byte array, so two wrappers
 * holding equal signature bytes are equal.
 */
package com.glide.communications;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class CertificateSignatureWrapper
{
  private final byte[] fSignature;
  
  CertificateSignatureWrapper(Certificate cert)
  {
    // assumes an X.509 certificate
    fSignature = ((X509Certificate)cert).getSignature();
  }
  
  byte[] getSignature()
  {
    return fSignature;
  }
  
  @Override
  public boolean equals(Object compare)
  {
    if (compare == this)
    {
      return true;
    }
    
    if (compare == null)
    {
      return false;
    }
    
    if (getClass() == compare.getClass())
    {
      return Arrays.equals(fSignature, ((CertificateSignatureWrapper)compare).getSignature());
    }
    
    return false;
  }
  
  @Override
  public int hashCode()
  {
    return Arrays.hashCode(fSignature);

  }
}
