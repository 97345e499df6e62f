package com.glide.kmf.commons.keyexchange;

import com.glide.util.StringUtil;

/**
 * Access the request tracking table through high-level KMF tracking API.
 * <p>
 * A new request can be created using createNewRequest() method and persisted
 * by the insert() method and the tracked by the sys_id or by the nonce.
 * <p>
 * After the query, the interface returns IResourceExchangeRequest object,
 * which can be used by methods in other involved classes.
 *
 */
public interface IResourceExchangeTrackable {

	/**
	 * Each constant maps to the database column name returned by getName(). Renaming a constant
	 * leaves storage alone, but changing its string changes which column is read or written.
	 * Constant and column names differ in places, e.g. SENT_KEY_COUNT is "exported_key_count".
	 */
	public enum Field {
		SOURCE_INSTANCE_HOST("instance_host"),
		SOURCE_INSTANCE_SYS_ID("instance"),
		CYRYPTO_MODULE_SYSID("crypto_module"),
		CRYPTO_SPEC_SYSID("crypto_spec"),
		NONCE("nonce"),
		STATUS("status"),
		EXCHANGE_FREQUENCY("exchange_frequency"),
		REQUEST_TYPE("request_type"),
		TOTAL_KEY_COUNT("total_key_count"),
		IMPORTED_KEY_COUNT("imported_key_count"),
		SENT_KEY_COUNT("exported_key_count"),

		/**
		 * Reads the record's sys_id, which registerRequest returns to identify the registered
		 * request.
		 */
		REQUEST_ID("sys_id"),

		REQUEST_APPROVAL_PROCESS_TYPE("request_approval_process_type"),
		STATUS_LAST_MODIFIED_BY("status_last_modified_by"),


		// Following fields are used to display the details of the key.
		KEY_TYPE("key_type"),
		KEY_ALGORITHM("key_algorithm"),
		EXPIRATION_TIME("expiration_time"),

		ACTIVE("active"),

		TARGET_INSTANCE_HOST("target_instance_host"),
		TARGET_INSTANCE_SYS_ID("target_instance_sys_id"),

		ENABLE_REKEY("enable_rekey"),
		EVALUATED_POLICY("auto_evaluated_policy"),

		TOKEN("token");


		/**
		 * Only assigned in the constructor, so each constant's column name is fixed for its
		 * lifetime.
		 */
		private String fName;

		Field(String name) {
			this.fName = name;
		}

		/**
		 *
		 * @return the database name of the field.
		 */
		public String getName() {
			return this.fName;
		}
	}



	/**
	 * Build a new request for the tracking database.
	 *
	 * @param sourceInstanceHost is the full url of the source instance.
	 * @param sourceInstanceSysId is the sys id of the source instance.
	 * @param cryptoModuleSysId is the sys id of the crypto module on the source instance.
	 * @param cryptoSpecSysId is the sys id of the crypto spec.
	 * @param requestNonce is the nonce of the request.
	 * @param requestStatus is taken from enum KMFKeyExchangeStatus.
	 * @param exchangeFrequency is the exchange frequency of the request.
	 * @param requestType is the type of the request.
	 * @param approvalPolicyType is the approval process type of the request.
	 * @param isActive indicates whether the request is active or not.
	 *
	 * @return a IResourceExchangeRequest object.
	 */
	IResourceExchangeRequest createNewRequest(String sourceInstanceHost,
			String sourceInstanceSysId, String cryptoModuleSysId, String cryptoSpecSysId,
			String requestNonce,
			String requestStatus, //type of KMFKeyExchangeStatus
			String exchangeFrequency,
			String requestType,
			String approvalPolicyType,
			boolean isActive);


	/**
	 * Same as above except that a targeted instance sys id is provided.
	 *
	 * @param sourceInstanceHost is the full url of the source instance.
	 * @param sourceInstanceSysId is the sys id of the source instance.
	 * @param cryptoModuleSysId is the sys id of the crypto module on the source instance.
	 * @param cryptoSpecSysId is the sys id of the crypto spec.
	 * @param requestNonce is the nonce of the request.
	 * @param requestStatus is taken from enum KMFKeyExchangeStatus.
	 * @param exchangeFrequency is the exchange frequency of the request.
	 * @param requestType is the type of the request.
	 * @param approvalPolicyType is the approval process type of the request.
	 * @param isActive indicates whether the request is active or not.
	 * @param targetInstanceSysId indicates which instance will receive the wrapped keys.
	 *
	 * @return a IResourceExchangeRequest object.
	 */
	IResourceExchangeRequest createNewRequest(String sourceInstanceHost,
			String sourceInstanceSysId, String cryptoModuleSysId, String cryptoSpecSysId,
			String requestNonce,
			String requestStatus, //type of KMFKeyExchangeStatus
			String exchangeFrequency,
			String requestType,
			String approvalPolicyType,
			boolean isActive,
			String targetInstanceSysId);


	/**
	 * Produce a new request record from an existing request.
	 *
	 * @param reverseKeyExchangeRequest is the request whose data is used to pre-fill
	 *                      the new request record.
	 * @param targetInstanceSysId is the target instance of the new request.
	 * @return the new request.
	 */
	IResourceExchangeRequest createNewRequest(IResourceExchangeRequest reverseKeyExchangeRequest, String targetInstanceSysId);

	/**
	 * Create an automatic key-exchange request using key and crypto module related data.
	 *
	 * @param exchangeRequestData is the data object of the automatic request.
	 * @return a IResourceExchangeRequest object associated with the newly created request.
	 */
	IResourceExchangeRequest createNewRequest(AutoKeyExchangeRequestDTO exchangeRequestData);

	/**
	 *
	 * @param requestNonce is the nonce of the request.
	 * @return the matching request.
	 */
	IResourceExchangeRequest findExistingRequestByNonce(String requestNonce);


	/**
	 *  Based on the search criteria, find the existing key exchange request records.
	 * @param cryptoModuleSysId is the sys id of the crypto module.
	 * @param cryptoSpecSysId is the sys id of the crypto spec.
	 * @param sourceInstanceSysId is the sys id of the source instance.
	 * @param frequencyType, is the frequency value of the exchange.
	 * @param exchangingStatus is the status of the requests.
	 */
	IResourceExchangeRequest findExistingRequest(
			String cryptoModuleSysId, String cryptoSpecSysId,
			String sourceInstanceSysId,
			KMFResourceExchangeFrequencyType frequencyType,
			KMFKeyExchangeStatus exchangingStatus);


	/**
	 * Search for the existing record using its sys_id.
	 * @param requestId, typically obtained from an existing request message.
	 * @return the IResourceExchangeRequest instance;
	 *         return null if no existing request is found.
	 *
	 */
	IResourceExchangeRequest findExistingRequest(String requestId);


	/**
	 * Search for all the active request records which are the clone templates.
	 *
	 * @return the IResourceExchangeRequest instance.
	 */
	IResourceExchangeRequest findExistingActiveCloneTemplates();


	/**
	 * Persist the new exchange request to the request table and return the request ID.
	 *
	 * @param newRequest is the object representing the request record.
	 * @return sys id of the inserted request record, in order to identify the record when necessary.
	 */
	String insert(IResourceExchangeRequest newRequest);

	/**
	 * Commit the changes from the request record in memory to the database record.
	 * @param updatedRequest is the request to commit.
	 * @return true if the update succeeds.
	 */
	boolean update(IResourceExchangeRequest updatedRequest);

	/**
	 * Update the local request record and then persist to database.
	 * @param status, is one of the enum values in KMFKeyExchangeStatus.
	 * @param statusModifiedBy, is the user sys-id who modified the status.
	 * @param updatedRequest is the request to update.
	 * @return true if the update succeeds; false if the updating fails or an argument is null or empty.
	 */
	default boolean updateWithStatusChanged(IResourceExchangeRequest updatedRequest, KMFKeyExchangeStatus status, String statusModifiedBy) {
		// A null request, a null status, or a null or empty modifier returns false before the
		// record is touched. A false from update() instead means the fields were set in memory but
		// not committed.
		if(updatedRequest == null || status == null || StringUtil.nil(statusModifiedBy)) {
			return false;
		}

		// The status is stored as its state string, e.g. APPROVED is written as
		// "Request_Approved", which fromStatusValue maps back.
		updatedRequest.set(Field.STATUS, status.getState());
		updatedRequest.set(Field.STATUS_LAST_MODIFIED_BY, statusModifiedBy);
		// Status and modifier are set together and committed by a single update() call.
		return this.update(updatedRequest);
	}


	/**
	 * Used to persist the request record as a clone template, where the request
	 * record is set to be active.
	 *
	 * @param newRequest is the request to insert.
	 * @return the sys_id of the inserted clone template.
	 */
	default String insertAsCloneTemplate(IResourceExchangeRequest newRequest) {
		// The caller's request object is marked active before the insert and stays active after
		// this call returns.
		newRequest.set(Field.ACTIVE, true);
		return this.insert(newRequest);
	}

	/**
	 * Persist the token of the request.
	 *
	 * @param keyImportRequest is the request whose token is updated.
	 * @return true if the update succeeds.
	 */
	boolean updateToken(IResourceExchangeRequest keyImportRequest);

}
