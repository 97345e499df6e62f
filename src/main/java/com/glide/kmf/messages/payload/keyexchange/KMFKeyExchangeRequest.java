/*
 * Request form of the key exchange payload: the constructor fixes the message type to
 * KeyExchangeRequest, and the class adds exchange frequency and token fields that Gson writes and
 * reads along with the inherited ones.
 */
package com.glide.kmf.messages.payload.keyexchange;

import com.glide.kmf.commons.keyexchange.KMFResourceExchangeFrequencyType;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class KMFKeyExchangeRequest extends KMFKeyExchangePayload {
	
	private static final long serialVersionUID = 4928918455722112077L;
	
	public static final String KEY_EXCHANGE_REQUEST = "KeyExchangeRequest";
	
	@SerializedName("exchange_frequency")
	private KMFResourceExchangeFrequencyType fExchangeFrequency;
	
	@SerializedName("token")
	private String fToken;
	
	public KMFKeyExchangeRequest() {
		super(KEY_EXCHANGE_REQUEST);
	}
	
	public static KMFKeyExchangeRequest parse(String aStr) {
		return new Gson().fromJson(aStr, KMFKeyExchangeRequest.class);
	}
	
	public KMFResourceExchangeFrequencyType getExchangeFrequency() {
		return fExchangeFrequency;
	}
	
	/**
	 * Package-private, so code outside this package can set the frequency only through the
	 * builder.
	 */
	void setExchangeFrequency(KMFResourceExchangeFrequencyType aFrequency) {
		fExchangeFrequency = aFrequency;
	}

	public void setToken(String aToken) {
		fToken = aToken;
	}
	
	public String getToken() {
		return fToken;
	}
}
