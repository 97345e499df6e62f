/*
 * Response form of the key exchange payload. Its constructor sets the message type to
 * KeyExchangeRespone, and it adds an approval status and a list of module key records, with
 * parsing from JSON done by Gson.
 */
package com.glide.kmf.messages.payload.keyexchange;

import com.glide.kmf.commons.keyexchange.KMFKeyExchangeStatus;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KMFKeyExchangeResponse extends KMFKeyExchangePayload {
	
	private static final long serialVersionUID = 3256105719807639010L;
	
	public static final String KEY_EXCHANGE_RESPONE = "KeyExchangeRespone";
	
	@SerializedName("keys")
	private List<KMFModuleKeyRecord> fKeys ;
	
	@SerializedName("approval_status")
	private KMFKeyExchangeStatus fApprovalStatus;
	
	public KMFKeyExchangeResponse() {
		super(KEY_EXCHANGE_RESPONE);
	}

	public void setApprovalStatus(KMFKeyExchangeStatus aApprovalStatus) {
		fApprovalStatus = aApprovalStatus;
	}
	
	public void setKeys(List<KMFModuleKeyRecord> aKeys) {
		fKeys = aKeys;
	}
	
	public KMFKeyExchangeStatus getApprovalStatus() {
		return fApprovalStatus;
	}
	
	public List<KMFModuleKeyRecord> getKeys() {
		return fKeys;
	}
	
	public static KMFKeyExchangeResponse parse(String aStr) {
		return new Gson().fromJson(aStr, KMFKeyExchangeResponse.class);
	}
	
	/**
	 * Gives code outside the package a way to create records, since their constructor is
	 * package-private. Each new record starts at version v1.
	 */
	public static KMFModuleKeyRecord createKeyRecord() {
		return new KMFModuleKeyRecord();
	}
}
