package com.glide.kmf.commons.keyexchange;

import java.util.Objects;

/**
 * Holds the information of the immediate auto key exchange request.
 * This data structure is used as argument object, which is passed to
 * IResourceExchangeTrackable, which could create new request record according to the
 * contained information of the argument object.
 *
 * Auto key exchange means the create of the key-exchange request by the source instance
 * is automatic.
 */
public class AutoKeyExchangeRequestDTO {
	/**
	 *  Crypto module of the request.
	 */
	private final String fCryptoModuleId;

	/**
	 * Crypto spec of the request.
	 */
	private final String fCryptoSpecId;

	/**
	 * The sys_id of the source instance.
	 */
	private final String fSourceInstanceId;

	/**
	 * The host of the source instance which exports the KMF module and key.
	 */
	private final String fSourceInstanceHost;

	/**
	 * All the arguments are obligatory and must not be null.
	 *
	 * @param cryptoModuleSysId is the sys_id of the crypto module record on the key source host.
	 * @param keySpecId is the sys_id of the crypto spec record associated with the cryptoModule
	 * @param sourceInstanceId is the sys_id of the source instance
	 * @param sourceInstanceUrl is the host address of the source instance
	 */
	public AutoKeyExchangeRequestDTO(String cryptoModuleSysId, String keySpecId,
			String sourceInstanceId, String sourceInstanceUrl) {
		// Each argument is null-checked as it is assigned, so construction fails at the first null
		// and no instance with a null field can exist. Empty strings are accepted. The fields are
		// final, so the getters always return the values given here.
		this.fCryptoModuleId = Objects.requireNonNull(cryptoModuleSysId);
		this.fCryptoSpecId = Objects.requireNonNull(keySpecId);
		this.fSourceInstanceId = Objects.requireNonNull(sourceInstanceId);
		this.fSourceInstanceHost = Objects.requireNonNull(sourceInstanceUrl);
	}

	public String getCryptoModuleSysId() {
		return fCryptoModuleId;
	}

	public String getCryptoSpecSysId() {
		return fCryptoSpecId;
	}

	public String getSourceInstanceId() {
		return this.fSourceInstanceId;
	}

	public String getSourceInstanceHost() {
		return this.fSourceInstanceHost;
	}
}
