package com.glide.kmf.commons.keyexchange;

import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.IKMFInstanceCryptoModule;
import com.glide.kmf.commons.KMFKeySpecData;
import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.PolicyResult;
import com.glide.kmf.commons.exceptions.CryptoModuleException;
import com.glide.kmf.commons.exceptions.KMFResourceExchangeException;
import com.glide.kmf.commons.keyexchange.IResourceExchangeTrackable.Field;
import com.glide.kmf.commons.keyexchange.requestprocessor.AKMFResourceExchangeRequestProcessor;
import com.glide.kmf.messages.KMFMessage;
import com.glide.kmf.messages.payload.keyexchange.KMFKeyExchangePayloadBuilder;
import com.glide.kmf.messages.payload.keyexchange.KMFKeyExchangeRequest;
import com.glide.kmf.messages.payload.keyexchange.KMFKeyExchangeResponse;
import com.glide.kmf.messages.payload.keyexchange.KMFModuleKeyRecord;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * On the KMF exporter instance, capable of accessing crypto-modules and their keys,
 * the class responses to the import request from the remote instance.
 */
public class KMFModuleKeyExporter extends AKMFResourceExchangeHost {
	/**
	 * Provide access to the keys
	 */
	private IKeyResourceReadable fKeySource;

	/**
	 * Used to handle the approval policy and approval request.
	 */
	private IResourceExchangeApprover fRequestApprover;

	/**
	 * Construct a instance, which can operate on the parent class.
	 *
	 * @param keySourceAPI   is read only; CANNOT be null
	 *                       Used to extract keys from the crypto module.
	 * @param exchangeStatusUpdator is read-write object and used to record
	 *                key exchange request metadata into tracking table.
	 *                It cannot be null.
	 * @param requestApprover is used to access approval policy and update request record.
	 *                        It cannot be null.
	 */
	public KMFModuleKeyExporter(String userSysId, IKeyResourceReadable keySourceAPI,
			IResourceExchangeTrackable exchangeStatusUpdator,
			IResourceExchangeApprover requestApprover) {
		// super checks userSysId and exchangeStatusUpdator for null before the two checks below
		// run, so all four references are required.
		super(userSysId, exchangeStatusUpdator);

		Objects.requireNonNull(keySourceAPI);
		Objects.requireNonNull(requestApprover);

		this.fKeySource = keySourceAPI;
		this.fRequestApprover = requestApprover;
	}

	/**
	 * Extract key materials from crypto module and wrap them with the target import instance.
	 *
	 * @param requestId is the sys_id of the request record.
	 * @param keyWrapper, the crypto engine associated with the target
	 *        import instance to be used to wrap all the keys in the crypto module.
	 *
	 *        This argument cannot be null.
	 *
	 * @return a data object that can be converted to a response message.
	 * @throws KMFResourceExchangeException if any internal error occurs.
	 */
	public KMFKeyExchangeResponse requestKeyResponse(String requestId, IKMFInstanceCryptoModule keyWrapper) throws KMFResourceExchangeException {
		// The request id must be non-empty and a wrapping engine present before any lookup. Each
		// failure is pushed to fErrorHandler and reported through reportException.
		if(StringUtil.nil(requestId) || keyWrapper == null) {
			this.fErrorHandler.pushErrorMessage("Failed to generate response for null request sys id, " +requestId)
			.reportException();
		}

		IResourceExchangeRequest gRequest = fStatusTracker.findExistingRequest(requestId);
		if(gRequest == null) {
			this.fErrorHandler.pushErrorMessage("Failed to find the request with sys_id =" + requestId)
			.reportException();
		}

		// The observer is registered only once the request record is known, so errors reported
		// before this point are not tied to a record.
		KMFResourceExchangeErrorObserver errorObserver = new KMFResourceExchangeErrorObserver(gRequest, fStatusTracker, this.getCurrentUser());
		fErrorHandler.addErrorObserver(errorObserver);

		String fieldValue = gRequest.get(Field.STATUS);
		// A stored status string that matches no state yields null here.
		KMFKeyExchangeStatus status = KMFKeyExchangeStatus.fromStatusValue(fieldValue);
		if(status == null) {
			this.fErrorHandler.pushErrorMessage("Un-recognized KMFKeyExchangeStatus value, " + fieldValue)
			.reportException();
		}

		String cryptoModuleId = gRequest.get(Field.CYRYPTO_MODULE_SYSID);
		String cryptoSpecId = gRequest.get(Field.CRYPTO_SPEC_SYSID);
		KMFKeyExchangeResponse response = null;

		// Only APPROVED, NO_KEY, REJECTED and LOCAL_ERROR produce a response. REQUEST_SENT,
		// PENDING_APPROVAL, REQUEST_PENDING and REMOTE_ERROR fall to the default branch.
		switch(status) {
		case APPROVED:
			List<KMFModuleKeyRecord> keyRecords = this.buildModuleKeyRecords(cryptoModuleId, gRequest, keyWrapper);
			int keyCount = keyRecords.size();
			// Total and sent counts both equal the number of wrapped records, e.g. 3 extracted
			// keys set both to 3. The record is committed before the response is built.
			gRequest.set(Field.TOTAL_KEY_COUNT, keyCount);
			gRequest.set(Field.SENT_KEY_COUNT, keyCount);
			fStatusTracker.update(gRequest);

			response = new KMFKeyExchangePayloadBuilder().buildApprovalResponse(cryptoModuleId, cryptoSpecId, keyRecords);
			break;
			// No key is sent, so the key counts of the request record are reset to 0.
		case NO_KEY:
		case REJECTED:
		case LOCAL_ERROR:

			gRequest.set(Field.TOTAL_KEY_COUNT, 0);
			gRequest.set(Field.SENT_KEY_COUNT, 0);
			fStatusTracker.update(gRequest);
			// This response carries the status instead of key material.
			response = new KMFKeyExchangePayloadBuilder().buildResponse(cryptoModuleId, cryptoSpecId, status);
			break;
		default:
			this.fErrorHandler.pushErrorMessage("The response message is not generated for this status, " + status)
			.reportException();
		}

		// The answered request's observer goes, so later errors do not mark it
		fErrorHandler.clearAllObservers();
		return response;
	}



	/**
	 * Use request record to extract the crypto spec and then use wrapping engine to wrap proper keys.
	 * Each wrapped key is turned into a KMFModuleKeyRecord object and the record list is returned.
	 *
	 * @param cryptoModuleId is the sys_id of the source crypto module record.
	 * @param gRequest is the request record which include a crypto spec object.
	 * @param keyWrapper is the crypto engine used to wrap the keys.
	 * @return the list of the key records.
	 * @throws KMFResourceExchangeException if the keys cannot be extracted.
	 */
	private List<KMFModuleKeyRecord> buildModuleKeyRecords(String cryptoModuleId, IResourceExchangeRequest gRequest,
			IKMFInstanceCryptoModule keyWrapper) throws KMFResourceExchangeException {

		List<KMFKeyWrapper> keysList = null;
		try {
			// The key spec comes from the cached request record, not from the incoming payload, so
			// the export follows what was stored at registration.
			KMFKeySpecData keySpecData = gRequest.buildKeySpecDataFromCache();
			keysList = fKeySource.extractSecretKeys(cryptoModuleId, keySpecData, keyWrapper);
		} catch(CryptoOperationException | CryptoModuleException e) {
			// Only the two crypto exceptions are caught here. A KMFResourceExchangeException from
			// buildKeySpecDataFromCache reaches the caller directly. The exception text is pushed
			// before the summary message.
			this.fErrorHandler.pushErrorMessage(e.toString())
			.pushErrorMessage("Failed to extract wrapped key for the key exchange payload generation.")
			.reportException();
		}

		List<KMFModuleKeyRecord> records = new ArrayList<KMFModuleKeyRecord>();
		KMFModuleKeyRecord record;

		// One record is built per wrapped key, in the order extractSecretKeys returns them. An
		// empty key list gives an empty record list.
		for(KMFKeyWrapper wrappedkey : keysList) {
			record = KMFKeyExchangeResponse.createKeyRecord();
			record.setWrappedKeyMaterial(wrappedkey.getKey().getEncoded());
			record.setKeyMetaData(wrappedkey.getKMFKeyMetadata());

			records.add(record);
		}

		return records;
	}


	/**
	 * Returns null when the header's "purpose" value differs from the payload's own message type.
	 * The purpose is set on the error handler before the comparison, so it is recorded even on a
	 * mismatch.
	 */
	private KMFKeyExchangeRequest parseRequestPayload(KMFMessage messageObj) {
		String payloadType = messageObj.header().getCustomParam("purpose");
		String payloadStr = messageObj.getPayload();

		KMFKeyExchangeRequest requestObj = KMFKeyExchangeRequest.parse(payloadStr);

		this.fErrorHandler.setMessageType(payloadType);

		if(payloadType == null || !payloadType.equals(requestObj.getMessageType())) {
			return null;
		}

		return requestObj;
	}


	/**
	 * Persist the request information to the tracking table.
	 * The request process has following steps.
	 *
	 * - The payload of the message is parsed by parseRequestPayload() method.
	 * - The payload and the nonce of the message header are validated by a request processor.
	 * - The request details are registered by the request processor.
	 * - If the requested keys are found, the request is updated using the matching policy.
	 * @param requesterInstanceId is the instance id of the requester.
	 * @param  messageObj is provided by the outer calling scope.
	 * @return the sys-id of the registered request record.
	 * @throws KMFResourceExchangeException if any parsing or validation error occurs.
	 */
	public String registerRequest(KMFMessage messageObj, String requesterInstanceId) throws KMFResourceExchangeException {

		// Invalid input throws directly instead of going through fErrorHandler, since no request
		// details have been recorded on it yet.
		if(messageObj == null || StringUtil.nil(requesterInstanceId)) {
			throw new KMFResourceExchangeException("Failed to register incoming request due to invalid input.");
		}

		KMFKeyExchangeRequest requestPayload = this.parseRequestPayload(messageObj);
		if(requestPayload == null) {
			this.fErrorHandler.pushErrorMessage("Failed to parse the request payload.")
			.reportException();
		}

		String cryptoModuleId = requestPayload.getCryptoModuleSysId();
		String cryptoSpecId  = requestPayload.getKeySpecId();

		// Requester host, module, spec, frequency and later the nonce are set on the error handler
		// as soon as they are known, so an error reported at any later step carries them.
		this.fErrorHandler.setRequesterHostAddress(requestPayload.getTargetInstanceHost())
		.setRequestedCryptoModule(cryptoModuleId)
		.setRequestedCryptoSpec(cryptoSpecId);

		KMFResourceExchangeFrequencyType exchangeFreqType = requestPayload.getExchangeFrequency();
		this.fErrorHandler.setExchangeFrequency(exchangeFreqType);


		String nonce;
		AKMFResourceExchangeRequestProcessor processor = null;
		KMFResourceExchangeRequestProcessorBuilder builder = new KMFResourceExchangeRequestProcessorBuilder(this);

		// The processor is chosen by exchange frequency type. A null result is reported as a
		// frequency type that cannot be handled.
		processor = builder.setExchangeFrequencyType(exchangeFreqType)
				.setRequesterInstanceId(requesterInstanceId)
				.setKeySourceHost(KMFResourceExchangeRestUtil.getInstanceHostNameAndOptionalPort())
				.setCurrentUser(this.getCurrentUser()).build();



		if(processor == null) {
			this.fErrorHandler.pushErrorMessage("Unable to handle the incoming request with frequency type, " + exchangeFreqType.getTypeName())
			.reportException();
		}

		nonce = messageObj.header().getCustomParam("nonce");
		this.fErrorHandler.setNonce(nonce);

		// Validation uses the nonce from the message header, not from the payload.
		if(!processor.validateRequestPayload(requestPayload, nonce)) {
			this.fErrorHandler.pushErrorMessage("Failed to validate the request payload.")
			.reportException();
		}


		// The module and spec are checked before registration, so no request record is created for
		// an unknown module or spec.
		if(!fKeySource.queryCryptoSpecExist(cryptoModuleId, cryptoSpecId)){
			this.fErrorHandler.pushErrorMessage("The requested Crypto Module or Crypto Spec is not found or not valid")
			.reportException();
		}

		// Validation and the existence check come before registration. Key counting and policy
		// evaluation come after it, since they update the registered record.
		IResourceExchangeRequest gRequest = processor.registerRequestDetails(requestPayload, nonce);
		if(gRequest == null) {
			this.fErrorHandler.pushErrorMessage("Failed to register the payload of the resource exchange request.")
			.reportException();
		}

		// With no matching keys the request becomes NO_KEY and no policy is evaluated. The sys_id
		// is returned either way.
		if(requestedKeyFound(requestPayload, gRequest)) {
			tryUpdateRequestUsingPolicy(gRequest);
		}

		return gRequest.get(Field.REQUEST_ID);
	}

	// When no requested key is found, the request status is set to NO_KEY.
	private boolean requestedKeyFound(KMFKeyExchangeRequest requestpayload, IResourceExchangeRequest gRequest) {
		KMFKeySpecData keySpecData = requestpayload.getKeySpecData();
		String cryptoModuleSysId = requestpayload.getCryptoModuleSysId();

		// Only a count of exactly zero counts as not found.
		if(fKeySource.queryKeyCount(cryptoModuleSysId, keySpecData) == 0) {
			fStatusTracker.updateWithStatusChanged(gRequest, KMFKeyExchangeStatus.NO_KEY, getCurrentUser());
			return false;
		}

		return true;
	}

	/**
	 * TRACK policies are tried before REJECT policies, so a request matching both is approved.
	 * Returns false with the status unchanged when neither matches.
	 */
	private boolean tryUpdateRequestUsingPolicy(IResourceExchangeRequest gRequest) {
		String approvalPolicyId = fRequestApprover.fetchAndUpdateMatchingPolicy(gRequest, PolicyResult.TRACK);
		if(approvalPolicyId != null) {
			// The placeholder auto-exchange id is never stored as the evaluated policy; in that
			// case the token is persisted instead. A policy id set here is committed by the status
			// update that follows.
			if(!IResourceExchangeApprover.PRETEND_AUTO_KEY_EXCHANGE_POLICY.equals(approvalPolicyId)) {
				gRequest.set(Field.EVALUATED_POLICY, approvalPolicyId);
			} else {
				fStatusTracker.updateToken(gRequest);
			}

			fStatusTracker.updateWithStatusChanged(gRequest, KMFKeyExchangeStatus.APPROVED, getCurrentUser());
			return true;
		}

		approvalPolicyId = fRequestApprover.fetchAndUpdateMatchingPolicy(gRequest, PolicyResult.REJECT);
		if(approvalPolicyId != null) {
			gRequest.set(Field.EVALUATED_POLICY, approvalPolicyId);
			fStatusTracker.updateWithStatusChanged(gRequest, KMFKeyExchangeStatus.REJECTED, getCurrentUser());
			return true;
		}

		return false;
	}

	/**
	 * Stays false when the four-argument constructor is used.
	 */
	private boolean fOnDevelopmentInstance = false;
	/**
	 * Runs the same checks and assignments as the four-argument constructor, plus the
	 * development-instance flag.
	 */
	public KMFModuleKeyExporter(String userSysId, IKeyResourceReadable keySourceAPI,
			IResourceExchangeTrackable exchangeStatusUpdator,
			IResourceExchangeApprover requestApprover,
			boolean isOnDevelopmentInstance) {
		super(userSysId, exchangeStatusUpdator);

		Objects.requireNonNull(keySourceAPI);
		Objects.requireNonNull(requestApprover);

		this.fOnDevelopmentInstance = isOnDevelopmentInstance;

		this.fKeySource = keySourceAPI;
		this.fRequestApprover = requestApprover;
	}
}
