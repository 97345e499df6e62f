/*
 * Holds one wrapped key for a key exchange response: a format version, key metadata and the
 * wrapped key bytes. The bytes are kept as a Base64 string so that Gson serializes them as JSON
 * text.
 */
package com.glide.kmf.messages.payload.keyexchange;

import com.glide.kmf.commons.KMFKeyMetadata;
import com.glide.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class KMFModuleKeyRecord implements Serializable {

	private static final long serialVersionUID = 2621559686447429320L;

	public static final String V1 = "v1";
	
	@SerializedName("version")
	private String fVersion;
	
	@SerializedName("key_metadata")
	private KMFKeyMetadata fKeyMetaData;
	
	@SerializedName("wrapped_key")
	private String fWrappedKeyMaterial;
	
	KMFModuleKeyRecord() {
		setVersion(V1);
	}
	
	public String getVersion() {
		return fVersion;
	}
	
	public void setVersion(String aVersion) {
		fVersion =  aVersion;
	}
	
	public void setKeyMetaData(KMFKeyMetadata aMetaData) {
		fKeyMetaData = aMetaData;
	}
	
	/**
	 * The setter encodes on the way in and getWrappedKeyMaterial decodes on the way out, so
	 * callers deal only in bytes.
	 */
	public void setWrappedKeyMaterial(byte[] aWrappedKey) {
		fWrappedKeyMaterial = StringUtil.base64Encode(aWrappedKey);
	}
	
	public KMFKeyMetadata getKeyMetaData() {
		return fKeyMetaData;
	}
	
	public byte[] getWrappedKeyMaterial() {
		return StringUtil.base64DecodeAsBytes(fWrappedKeyMaterial);
	}
}
