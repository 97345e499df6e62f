/*
 * Carries the success flag, return data and numeric error code of a backend REST call, and
 * converts them to and from JSON with Gson under the snake_case keys named in the annotations.
 */
package com.glide.kmf.messages.payload.general;

import com.glide.kmf.commons.keyexchange.KMFResourceExchangeErrorCode;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class KMFRestBackendResult {
	
	@SerializedName("success")
	private boolean fSuccess = false;
	
	@SerializedName("return_data")
	private String fReturnData = "";
	
	@SerializedName("error_code")
	private int fErrorCode = 0;


	public KMFRestBackendResult setSuccess(boolean aSuccess) {
		fSuccess = aSuccess;
		return this;
	}
	
	public boolean getSuccess() {
		return fSuccess;
	}
	
	/**
	 * Recording an error always clears the success flag, so a chain that calls setSuccess(true)
	 * before this still ends unsuccessful.
	 */
	public KMFRestBackendResult setErrorCode(KMFResourceExchangeErrorCode aError) {
		fSuccess = false;
		fErrorCode = aError.getErrorCode();
		return this;
	}
	
	public KMFRestBackendResult setReturnData(String aData) {
		fReturnData = aData;
		return this;
	}
	
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
	
	public static KMFRestBackendResult parse(String aStr) {
		return new Gson().fromJson(aStr, KMFRestBackendResult.class);
	}
}
