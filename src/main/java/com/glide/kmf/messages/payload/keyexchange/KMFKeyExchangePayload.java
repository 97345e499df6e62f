package com.glide.kmf.messages.payload.keyexchange;

import com.glide.kmf.commons.KMFKeySpecData;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Common base of the key exchange request and response. The message_type value tells the two JSON
 * forms apart.
 */
public class KMFKeyExchangePayload implements Serializable {

	private static final long serialVersionUID = -3837544023802545242L;
	
	@SerializedName("message_type")
	private String fMessageType;
	
	@SerializedName("crypto_module_sysid")
	private String fCryptoModuleSysId;
	
	@SerializedName("key_spec_sysid")
	private String fKeySpecId;
	
	@SerializedName("key_spec")
	private KMFKeySpecData fKeySpecData;
	
	@SerializedName("target_instance_host")
	private String fTargetInstanceHost;
	
	/**
	 * Package-private constructors. Subclasses pass their own message type, and the no-argument
	 * form defaults to "KeyExchange".
	 */
	KMFKeyExchangePayload() {
		fMessageType = "KeyExchange";
	}
	
	KMFKeyExchangePayload(String aMessageType) {
		fMessageType = aMessageType;
	}
	
	public String getMessageType() {
		return fMessageType;
	}
	
	/**
	 * This method is used internally by the KMFKeyExchangePayloadBuilder object. 
	 * You should not need to call this method directly from your application code.
	 * @param aModuleId
	 */
	public void setCryptoModuleSysId(String aModuleId) {
		fCryptoModuleSysId = aModuleId;
	}
	
	/**
	 * This method is used internally by the KMFKeyExchangePayloadBuilder object. 
	 * You should not need to call this method directly from your application code.
	 * @param aTargetJvmId
	 */
	public void setTargetInstanceHost(String aTargetJvmId) {
		fTargetInstanceHost = aTargetJvmId;
	}
	
	/**
	 * This method is used internally by the KMFKeyExchangePayloadBuilder object. 
	 * You should not need to call this method directly from your application code.
	 * @param aSpecId
	 */
	public void setKeySpecId(String aSpecId) {
		fKeySpecId = aSpecId;
	}
	
	/**
	 * This method is used internally by the KMFKeyExchangePayloadBuilder object. 
	 * You should not need to call this method directly from your application code.
	 * @param aSpecData
	 */
	public void setKeySpecData(KMFKeySpecData aSpecData) {
		fKeySpecData = aSpecData;
	}
	
	public String getCryptoModuleSysId() {
		return fCryptoModuleSysId;
	}
	
	public String getTargetInstanceHost() {
		return fTargetInstanceHost;
	}
	
	public String getKeySpecId() {
		return fKeySpecId;
	}
	
	public KMFKeySpecData getKeySpecData() {
		return fKeySpecData;
	}
	
	/**
	 * Gson serialises by runtime class, so a request or response also writes its own subclass
	 * fields.
	 */
	public String getEncoded() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
