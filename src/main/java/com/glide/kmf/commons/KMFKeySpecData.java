/*
 * Holds the specification of a KMF key (alias, key type id, algorithm sys id, size, version,
 * origin and crypto purpose) as a plain value object. The SerializedName annotations map each
 * field to its JSON key for Gson. Getters are public while setters are package-private, so only
 * code in com.glide.kmf.commons can change an instance after it is built. The no-argument
 * constructor leaves the strings null and the ints 0 until the fields are filled in.
 */
package com.glide.kmf.commons;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * <p>
 * Holds the specification data of a KMF key.
 */
public class KMFKeySpecData implements Serializable 
{
	/**
	 * Changing this value makes previously Java-serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1278320595875764581L;
	@SerializedName("key_alias")
	private String fKeyAlias;
	/**
	 * The JSON key "key_type" maps to the key type id, held as a string rather than as an int.
	 */
	@SerializedName("key_type")	
	private String fKMFKeyTypeId;
	@SerializedName("algorithm_sys_id")	
	private String fAlgorithmSysId;
	@SerializedName("key_size")
	private int fKeySize;
	@SerializedName("key_version")
	private int fKeyVersion;
	@SerializedName("key_origin")
	private String fKeyOrigin;
	@SerializedName("crypto_purpose")
	private String fCryptoPurpose;
	
	/**
	 * Non-argument constructor 
	 */
	public KMFKeySpecData(){
	}
	
	/**
	 * Stores every argument as given, with no validation or defaulting.
	 */
	public KMFKeySpecData( String aKeyAlias, String aKMFKeyTypeId, String aAlgorithmSysId, int aKeySize, int aKeyVersion, String aKeyOrigin, String aCryptoPurpose )
	{
		fKeyAlias = aKeyAlias;
		fKMFKeyTypeId = aKMFKeyTypeId;
		fAlgorithmSysId = aAlgorithmSysId;
		fKeySize = aKeySize;
		fKeyVersion = aKeyVersion;
		fKeyOrigin = aKeyOrigin;
		fCryptoPurpose = aCryptoPurpose;
	}
	
	public String getKeyAlias()
	{
		return fKeyAlias;
	}

	public String getKMFKeyTypeId()
	{
		return fKMFKeyTypeId;
	}

	public String getAlgorithmSysId()
	{
		return fAlgorithmSysId;
	}

	public int getKeySize()
	{
		return fKeySize;
	}

	public int getKeyVersion()
	{
		return fKeyVersion;
	}

	public String getKeyOrigin()
	{
		return fKeyOrigin;
	}

	public String getCryptoPurpose()
	{
		return fCryptoPurpose;
	}

	void setKeyAlias(String aKeyAlias)
	{
		this.fKeyAlias = aKeyAlias;
	}

	void setKMFKeyTypeId( String aKMFKeyTypeId )
	{
		this.fKMFKeyTypeId = aKMFKeyTypeId;
	}

	void setAlgorithmSysId( String aAlgorithmSysId )
	{
		this.fAlgorithmSysId = aAlgorithmSysId;
	}

	void setKeySize(int aKeySize )
	{
		this.fKeySize  = aKeySize;
	}

	void setKeyVersion(int aKeyVersion)
	{
		this.fKeyVersion = aKeyVersion;
	}

	void setKeyOrigin(String aKeyOrigin)
	{
		this.fKeyOrigin = aKeyOrigin;
	}

	void setCryptoPurpose(String aCryptoPurpose)
	{
		this.fCryptoPurpose = aCryptoPurpose;
	}

}
