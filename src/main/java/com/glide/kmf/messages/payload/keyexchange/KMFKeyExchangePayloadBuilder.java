/*
 * Collects key exchange fields through chained setters and copies them into a fresh
 * KMFKeyExchangeRequest or KMFKeyExchangeResponse on each build call, so one builder can produce
 * several payloads. A request receives all six stored fields, while a response receives only the
 * module id, spec id and key spec data. The three-argument buildResponse and buildApprovalResponse
 * ignore this builder's stored state and build from their arguments alone.
 */
package com.glide.kmf.messages.payload.keyexchange;

import com.glide.kmf.commons.KMFKeySpecData;
import com.glide.kmf.commons.keyexchange.KMFKeyExchangeStatus;
import com.glide.kmf.commons.keyexchange.KMFResourceExchangeFrequencyType;

import java.util.List;

public class KMFKeyExchangePayloadBuilder {

	private KMFKeySpecData fKeyCryptoSpecData;
	private String fCryptoModuleSysId;
	private String fCryptoSpecSysId;
	private String fTargetInstanceHost;
	private KMFResourceExchangeFrequencyType fExchangeFrequency;
	private String fToken;

	public KMFKeyExchangePayloadBuilder() {
	}

	public KMFKeyExchangeRequest buildRequest() {
		KMFKeyExchangeRequest responsePayload = new KMFKeyExchangeRequest();
		responsePayload.setKeySpecId(fCryptoSpecSysId);
		responsePayload.setKeySpecData(fKeyCryptoSpecData);
		responsePayload.setCryptoModuleSysId(fCryptoModuleSysId);
		responsePayload.setTargetInstanceHost(fTargetInstanceHost);
		responsePayload.setExchangeFrequency(fExchangeFrequency);
		responsePayload.setToken(fToken);
		return responsePayload;
	}

	/**
	 * Frequency, token and target host are not copied here, and the approval status and keys stay
	 * unset until they are set on the returned response.
	 */
	public KMFKeyExchangeResponse buildResponse() {
		KMFKeyExchangeResponse responsePayload = new KMFKeyExchangeResponse();
		responsePayload.setCryptoModuleSysId(fCryptoModuleSysId);
		responsePayload.setKeySpecId(fCryptoSpecSysId);
		responsePayload.setKeySpecData(fKeyCryptoSpecData);
		return responsePayload;
	}

	public KMFKeyExchangePayloadBuilder setCryptoModuleSysId(String aModuleId) {
		fCryptoModuleSysId = aModuleId;
		return this;
	}
	
	public KMFKeyExchangePayloadBuilder setTargetInstanceHost(String aJvmId) {
		fTargetInstanceHost = aJvmId;
		return this;
	}
	
	public KMFKeyExchangePayloadBuilder setCryptoSpecSysId(String aSpecId) {
		fCryptoSpecSysId = aSpecId;
		return this;
	}
	
	public KMFKeyExchangePayloadBuilder setKeySpecData(KMFKeySpecData aSpecData) {
		fKeyCryptoSpecData = aSpecData;
		return this;
	}
	
	public KMFKeyExchangePayloadBuilder setExchangeFrequency(KMFResourceExchangeFrequencyType aFrequency) {
		fExchangeFrequency = aFrequency;
		return this;
	}
	
	public KMFKeyExchangePayloadBuilder setToken(String aToken) {
		fToken = aToken;
		return this;
	}
	
	/**
	 * Uses a new builder, so values set on this instance have no effect here. A LOCAL_ERROR status
	 * is sent as REMOTE_ERROR, and any other status, APPROVED included, passes through unchanged.
	 */
	public KMFKeyExchangeResponse buildResponse(String aCryptoModuleSysId,
			String aCryptoSpecSysId, KMFKeyExchangeStatus aExchangeStatus) {
		KMFKeyExchangeResponse responsePayload = new KMFKeyExchangePayloadBuilder()
				.setCryptoModuleSysId(aCryptoModuleSysId)
				.setCryptoSpecSysId(aCryptoSpecSysId).buildResponse();
		if (aExchangeStatus == KMFKeyExchangeStatus.LOCAL_ERROR) {
			responsePayload.setApprovalStatus(KMFKeyExchangeStatus.REMOTE_ERROR);
		} else
			responsePayload.setApprovalStatus(aExchangeStatus);
		return responsePayload;
	}
	
	/**
	 * Works like the status variant called with APPROVED, and also attaches the given key records
	 * as the keys list.
	 */
	public KMFKeyExchangeResponse buildApprovalResponse(String aCryptoModuleSysId,
			String aCryptoSpecSysId, List<KMFModuleKeyRecord> aKeyRecords) {
		KMFKeyExchangeResponse responsePayload = buildResponse(aCryptoModuleSysId, aCryptoSpecSysId, KMFKeyExchangeStatus.APPROVED);
		responsePayload.setKeys(aKeyRecords);
		return responsePayload;
	}
}
