/*
 * Registers and advances key exchange requests that arrive without a prior record. Registration
 * creates, inserts and re-reads a tracking record, and setup moves an existing record to
 * REQUEST_SENT. Validation adds a requester check and a nonce replay check on top of the base
 * checks. The processor relies on the tracker, error handler, requester, source instance and key
 * source host being set through the base setters.
 */
package com.glide.kmf.commons.keyexchange.requestprocessor;

import com.glide.kmf.commons.exceptions.KMFResourceExchangeException;
import com.glide.kmf.commons.keyexchange.IResourceExchangeRequest;
import com.glide.kmf.commons.keyexchange.IResourceExchangeTrackable;
import com.glide.kmf.commons.keyexchange.KMFKeyExchangeStatus;
import com.glide.kmf.commons.keyexchange.KMFResourceExchangeType;
import com.glide.kmf.messages.payload.keyexchange.KMFKeyExchangeRequest;
import com.glide.util.StringUtil;

public class KMFAdhocRequestProcessor extends AKMFResourceExchangeRequestProcessor {
    @Override
    public IResourceExchangeRequest registerRequestDetails(KMFKeyExchangeRequest requestPayload, String nonce) throws KMFResourceExchangeException {
        // Requester id, key source host and source instance id all come from the setters, so all
        // three must be set before registering.
        if (requestPayload == null || StringUtil.nil(nonce) || StringUtil.nil(this.fRequesterInstanceId) || StringUtil.nil(this.fKeySourceHostAddress) || StringUtil.nil(this.fSourceInstanceId)) {
            this.fErrorHandler.pushErrorMessage("Unable to register request due to invalid input.").reportException();
        }

        String cryptoModuleSysId = requestPayload.getCryptoModuleSysId();
        String cryptoSpecSysId = requestPayload.getKeySpecId();
        String targetInstanceHost = requestPayload.getTargetInstanceHost();
        String tokenUsedByAutoKEReq = requestPayload.getToken();
        // The new record starts in PENDING_APPROVAL and is typed as a key exchange, with its
        // frequency taken from the type name of the payload's exchange frequency.
        IResourceExchangeRequest recvRequest = this.fStatusTracker.createNewRequest(this.fKeySourceHostAddress, this.fSourceInstanceId, cryptoModuleSysId, cryptoSpecSysId, nonce, KMFKeyExchangeStatus.PENDING_APPROVAL.getState(), requestPayload.getExchangeFrequency().getTypeName(), KMFResourceExchangeType.KEY_EXCHANGE.getTypeName(), null, false, this.fRequesterInstanceId);
        if (recvRequest == null) {
            this.fErrorHandler.pushErrorMessage("Failed to create the new tracking record for the incoming request.").reportException();
        }

        // Nonce, target host and token are set, and the key spec data is persisted, before the
        // insert, so the inserted row carries them.
        recvRequest.set(IResourceExchangeTrackable.Field.NONCE, nonce).set(IResourceExchangeTrackable.Field.TARGET_INSTANCE_HOST, targetInstanceHost).set(IResourceExchangeTrackable.Field.TOKEN, tokenUsedByAutoKEReq).persistKeySpecData(requestPayload.getKeySpecData());
        String requestSysId = this.fStatusTracker.insert(recvRequest);
        // Re-reads the record by the sys id that insert returned, so the caller gets the stored
        // record rather than the in-memory object built above.
        IResourceExchangeRequest requestRecord = this.fStatusTracker.findExistingRequest(requestSysId);
        if (requestRecord == null) {
            this.fErrorHandler.pushErrorMessage("Failed to find the request record for the registered request.").reportException();
        }

        return requestRecord;
    }

    @Override
    public boolean validateRequestPayload(KMFKeyExchangeRequest requestPayload, String nonce) {
        boolean isValid = super.validateRequestPayload(requestPayload, nonce);
        if (!isValid) {
            return false;
        } else {
            // Checked only after the base checks pass, so a null payload is reported with the base
            // message first.
            if (StringUtil.nil(this.fRequesterInstanceId)) {
                this.fErrorHandler.pushErrorMessage("Failed to validate the request payload due to invalid target instance id.");
                return false;
            } else {
                // Any existing request with the same nonce rejects the payload, so each nonce can
                // register only once.
                IResourceExchangeRequest request = this.fStatusTracker.findExistingRequestByNonce(nonce);
                if (request != null) {
                    this.fErrorHandler.pushErrorMessage("The request nonce has already existed and the request status is invalid. This is possible a network attack.");
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    @Override
    public IResourceExchangeRequest setupRequest(IResourceExchangeRequest requestSetup, String nonce) throws KMFResourceExchangeException {
        if (requestSetup == null || StringUtil.nil(nonce)) {
            this.fErrorHandler.pushErrorMessage("invalid input, either request or request message is null.").reportException();
        }

        requestSetup.set(IResourceExchangeTrackable.Field.NONCE, nonce);
        // The status change is recorded under fCurrentUser, which is "unknown" if it was never
        // set.
        this.fStatusTracker.updateWithStatusChanged(requestSetup, KMFKeyExchangeStatus.REQUEST_SENT, this.fCurrentUser);
        return requestSetup;
    }
}
