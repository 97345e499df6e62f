package com.glide.communications;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public final class CertificateUtil
{
  private CertificateUtil()
  {
  }
  
  /**
   * Gets the common name from the X509Certificate.  
   * 
   * @param cert
   * @return common name from the certificate or null if there is no
   * common name in the certificate or if cert is null.
   */
  public static String getCertificateCN(X509Certificate cert)
  {
    if (cert == null)
    {
      return null;
    }   
    return getPrincipalCN(cert.getSubjectX500Principal());  
  }
 
  /**
   * Gets the common name from the X500Principal.  
   * 
   * @param certPrincipal
   * @return common name from the principal or null if there is no
   * common name in the principal.
   */
  public static String getPrincipalCN(X500Principal certPrincipal)
  {
    // Parses the principal's string DN form.
    X500Name xName = new X500Name(certPrincipal.getName());    
    RDN[] rdnCNs = xName.getRDNs(BCStyle.CN);     
    if (rdnCNs.length == 0)
    {
      return null;     
    }        
    // Only the first CN is used, and from a multi-valued RDN only its first attribute. For
    // example, with two CNs, "CN=a,CN=b", only one name is returned.
    AttributeTypeAndValue commonTypeAndValue = rdnCNs[0].getFirst();      
    if (commonTypeAndValue == null)
    {
      return null;
    }        
    ASN1Encodable commonValue = commonTypeAndValue.getValue();      
    return IETFUtils.valueToString(commonValue);
  }
}
