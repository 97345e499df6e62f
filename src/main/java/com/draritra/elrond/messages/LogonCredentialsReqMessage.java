/*
 * Requests logon credentials, sending a client IP, three user-name fields, roles, a target
 * version, a port, instance details and requested roles. The three methods all handle the
 * superclass fields first and then these eleven fields in the same fixed order. Changing the order
 * or adding a field in only one method would desynchronize the reader from the writer. Setters
 * fill the fields before sending, and getters read them after deserialize.
 */
package com.draritra.elrond.messages;

import com.draritra.commons.networks.IPAddressV4;
import com.draritra.hedwig.messages.ASecureMessage;

import java.nio.ByteBuffer;

public class LogonCredentialsReqMessage extends ASecureMessage {
  private IPAddressV4 fClientIP;
  private String fRealUserName;
  private String fImpersonatedUserName;
  private String fRoles;
  private String fTargetSNCVersion;
  /**
   * This is the only primitive field. It is sent as a raw 4-byte int, not through putString.
   */
  private int    fPort;
  private String fInstanceID;
  private String fBaseURL;
  private String fInstanceName;
  private String fUserName;
  private String fRequestedRoles;
  
  /**
   * Each read consumes exactly what the matching put in serialize wrote, so this sequence must
   * match serialize line for line.
   */
  public void deserialize(ByteBuffer buff){
    super.deserialize(buff);
    
    fClientIP = getIP(buff);
    fRealUserName = getString(buff);
    fImpersonatedUserName = getString(buff);
    fRoles = getString(buff);
    fTargetSNCVersion = getString(buff);
    // The port sits between the target version and the instance ID on the wire. Reading it
    // anywhere else would shift all later strings.
    fPort = buff.getInt();
    fInstanceID = getString(buff);
    fBaseURL = getString(buff);
    fInstanceName = getString(buff);
    fUserName = getString(buff);
    fRequestedRoles = getString(buff);
  }
  
  public ByteBuffer serialize(){
    ByteBuffer result = super.serialize();
    // The IP is written first, right after the superclass data, to mirror getIP in deserialize.
    this.putIP(result, fClientIP);
    
    putString(result, fRealUserName);
    
    putString(result, fImpersonatedUserName);
    
    putString(result, fRoles);
    
    putString(result, fTargetSNCVersion);
    
    // Written with putInt to match buff.getInt on the reading side.
    result.putInt(fPort);
    
    putString(result, fInstanceID);
    
    putString(result, fBaseURL);
    putString(result, fInstanceName);
    putString(result, fUserName);
    putString(result, fRequestedRoles);

    return result;
  }
  
  /**
   * Adds serLen for each string and the IP, plus 4 for the port. Any field added to serialize must
   * also be counted here.
   */
  public int serializedSize() {
    int size = super.serializedSize();
    
    size += this.serLen(fClientIP);
    size += this.serLen(fRealUserName);
    size += this.serLen(fImpersonatedUserName);
    size += this.serLen(fRoles);
    size += this.serLen(fTargetSNCVersion);
    // Accounts for the 4-byte port, kept at the same position as in serialize.
    size += 4;
    size += this.serLen(fInstanceID);
    
    size += this.serLen(fBaseURL);
    size += this.serLen(fInstanceName);
    size += this.serLen(fUserName);
    size += this.serLen(fRequestedRoles);
    return size;
  }
  
  /**
   * These accessors only get and set the fields, with no checks. The values are written as given,
   * including null strings, which serLen and putString must handle.
   */
  public String getBaseURL() {
    return fBaseURL;
  }
  public void setBaseURL(String baseURL) {
    this.fBaseURL = baseURL;
  }
  public IPAddressV4 getClientIP() {
    return fClientIP;
  }
  public void setClientIP(IPAddressV4 clientIP) {
    this.fClientIP = clientIP;
  }
  public String getImpersonatedUserName() {
    return fImpersonatedUserName;
  }
  public void setImpersonatedUserName(String impersonatedUserName) {
    this.fImpersonatedUserName = impersonatedUserName;
  }
  public String getInstanceID() {
    return fInstanceID;
  }
  public void setInstanceID(String instanceID) {
    this.fInstanceID = instanceID;
  }
  public String getInstanceName() {
    return fInstanceName;
  }
  public void setInstanceName(String instanceName) {
    this.fInstanceName = instanceName;
  }
  public int getPort() {
    return fPort;
  }
  public void setPort(int port) {
    this.fPort = port;
  }
  public String getRealUserName() {
    return fRealUserName;
  }
  public void setRealUserName(String realUserName) {
    this.fRealUserName = realUserName;
  }
  public String getRequestedRoles() {
    return fRequestedRoles;
  }
  public void setRequestedRoles(String requestedRoles) {
    this.fRequestedRoles = requestedRoles;
  }
  public String getRoles() {
    return fRoles;
  }
  public void setRoles(String roles) {
    this.fRoles = roles;
  }
  public String getTargetSNCVersion() {
    return fTargetSNCVersion;
  }
  public void setTargetSNCVersion(String targetSNCVersion) {
    this.fTargetSNCVersion = targetSNCVersion;
  }
  public String getUserName() {
    return fUserName;
  }
  public void setUserName(String userName) {
    this.fUserName = userName;
  }
  
  
}
