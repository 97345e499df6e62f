/*
 * Returns an error text plus a list of credentials. The wire layout is the superclass fields, the
 * error string, a 4-byte count, and then each credential written as an object. serializedSize must
 * add up the same parts in the same way as serialize, so that the buffer from the superclass has
 * room for everything.
 */
package com.draritra.elrond.messages;

import com.draritra.elrond.objects.LogonCredential;
import com.draritra.hedwig.AObject;
import com.draritra.hedwig.messages.ASecureMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LogonCredentialsAckMessage extends ASecureMessage {
  private String fErrorMsg;
  /**
   * This is a raw list. serialize and serializedSize cast each element to AObject, so it must hold
   * only LogonCredential or other AObject values.
   */
  private List fCredentials = new ArrayList();
  
  public void addCredential(LogonCredential cred){
    // A null is dropped rather than stored, so the count always matches the number of objects
    // written.
    if (cred == null)
      return;
    fCredentials.add(cred);
  }
  public String getErrorMsg() {
    return fErrorMsg;
  }
  public void setErrorMsg(String errorMsg) {
    this.fErrorMsg = errorMsg;
  }
  public List getCredentials() {
    // Callers receive a new list, so adding to or removing from it leaves the message unchanged.
    return new ArrayList(fCredentials);
  }
  
  public void deserialize(ByteBuffer buff){
    super.deserialize(buff);
    fErrorMsg = getString(buff);
    // Deserializing replaces the whole list, discarding any credentials added before this call.
    fCredentials = new ArrayList();
    int credLen = buff.getInt();
    for (int i=0;i<credLen;i++){
      fCredentials.add(getObject(buff));
    }
  }
  public ByteBuffer serialize(){
    ByteBuffer result = super.serialize();
    
    this.putString(result, fErrorMsg);
    
    result.putInt(fCredentials.size());
    for (int i=0;i<fCredentials.size(); i++){
      putObject(result, (AObject)fCredentials.get(i));
    }
    return result;
  }

  public int serializedSize() {
    int size = super.serializedSize();
    
    size += serLen(fErrorMsg);
    // Four bytes hold the int count written by putInt. With two credentials, for example, the size
    // is the superclass size, plus serLen of the error, plus 4, plus both serLen values.
    size += 4;
    for (int i=0; i<fCredentials.size(); i++){
      size += serLen((AObject)fCredentials.get(i));
    }
    return size;
  }
}
