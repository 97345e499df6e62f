/*
 * Carries a client IPv4 address and a roles string for verification. After the superclass fields,
 * the IP comes first and the roles follow, in serialize, deserialize and serializedSize alike. A
 * mismatch would shift every later read.
 */
package com.draritra.elrond.messages;

import com.draritra.commons.networks.IPAddressV4;
import com.draritra.hedwig.messages.ASecureMessage;

import java.nio.ByteBuffer;

public class IPVerifyReqMessage extends ASecureMessage {
  private IPAddressV4 fClientIP;
  private String fRoles;
  
  /**
   * This no-argument constructor leaves both fields null until deserialize fills them from a
   * buffer.
   */
  public IPVerifyReqMessage(){}
  public IPVerifyReqMessage(IPAddressV4 ip, String roles){
    this.fClientIP = ip;
    this.fRoles = roles;
  }
  
  public void deserialize(ByteBuffer buff){
    super.deserialize(buff);
    fClientIP = getIP(buff);
    fRoles = getString(buff);
  }
  public ByteBuffer serialize(){
    ByteBuffer result = super.serialize();
    
    this.putIP(result, fClientIP);
    putString(result, fRoles);
    
    return result;
  }
  public int serializedSize(){
    int size = super.serializedSize();
    
    // serLen is used for each field so the total equals the bytes that putIP and putString write.
    size += this.serLen(fClientIP);
    size += this.serLen(fRoles);
    
    return size;
  }
  
  public IPAddressV4 getClientIP() {
    return fClientIP;
  }

  public void setClientIP(IPAddressV4 clientIP) {
    this.fClientIP = clientIP;
  }

  public String getRoles(){
    return fRoles;
  }
  public void setRoles(String roles){
    this.fRoles = roles;
  }
  
}
