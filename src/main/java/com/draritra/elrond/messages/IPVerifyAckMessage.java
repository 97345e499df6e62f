/*
 * Answers a verification request with a success flag and an error text. serialize, deserialize and
 * serializedSize all handle the superclass fields first, then one flag byte, then the string, and
 * they must stay in that order.
 */
package com.draritra.elrond.messages;

import com.draritra.hedwig.messages.ASecureMessage;

import java.nio.ByteBuffer;

public class IPVerifyAckMessage extends ASecureMessage {
  private boolean fVerified;
  private String fErrorMsg;
  public IPVerifyAckMessage(){}
  
  public IPVerifyAckMessage(boolean verified, String errorMsg){
    this.fVerified = verified;
    this.fErrorMsg = errorMsg;
  }
  
  public void deserialize(ByteBuffer buff){
    super.deserialize(buff);
    // Any non-zero byte reads as true, while serialize writes only 1 or 0.
    fVerified = (buff.get() != 0);
    fErrorMsg = getString(buff);
  }
  public ByteBuffer serialize(){
    ByteBuffer result = super.serialize();
    result.put((byte) ((fVerified) ? 1 : 0));
    putString(result, fErrorMsg);
    
    return result;
  }
  public int serializedSize() {
    int size = super.serializedSize();
    // The flag takes exactly one byte, matching the single put in serialize.
    size += 1; // fVerified
    size += serLen(fErrorMsg);
    return size;
  }
  
  public String getErrorMsg(){
    return fErrorMsg;
  }
  public boolean isVerified(){
    return fVerified;
  }
}
