/*
 * Handles one-time clone requests, which must already exist as a REQUEST_PENDING record for the
 * same requester, crypto module and key spec. Registration fills that record with the payload
 * details and moves it to PENDING_APPROVAL, and setup later moves it to REQUEST_SENT. Both steps
 * leave the record inactive. Validation uses only the inherited base checks.
 */
package com.glide.kmf.commons.keyexchange.requestprocessor;

import com.glide.kmf.commons.exceptions.KMFResourceExchangeException;
import com.glide.kmf.commons.keyexchange.IResourceExchangeRequest;
import com.glide.kmf.commons.keyexchange.IResourceExchangeTrackable;
import com.glide.kmf.commons.keyexchange.KMFKeyExchangeStatus;
import com.glide.kmf.commons.keyexchange.KMFResourceExchangeFrequencyType;
import com.glide.kmf.messages.payload.keyexchange.KMFKeyExchangeRequest;
import com.glide.util.StringUtil;

public class KMFOneTimeRequestProcessor extends AKMFResourceExchangeRequestProcessor {
    @Override
    public IResourceExchangeRequest registerRequestDetails(KMFKeyExchangeRequest requestPayload, String nonce) throws KMFResourceExchangeException {
        if (requestPayload == null || StringUtil.nil(nonce)) {
            this.fErrorHandler.pushErrorMessage("Unable to register request due to invalid input.").reportException();
        }

        // Matches on requester instance id, crypto module, key spec id, ONE_TIME_CLONE frequency
        // and REQUEST_PENDING status. With no match, the error handler is told that the clone
        // request was not found.
        IResourceExchangeRequest requestRecord = this.fStatusTracker.findExistingRequest(this.fRequesterInstanceId, requestPayload.getCryptoModuleSysId(), requestPayload.getKeySpecId(), KMFResourceExchangeFrequencyType.ONE_TIME_CLONE, KMFKeyExchangeStatus.REQUEST_PENDING);
        if (requestRecord == null) {
            this.fErrorHandler.pushErrorMessage("Unable to register request because the one-time data clone request is not found.").reportException();
        }

        // The requester id is stored as the target instance sys id, and the record is deactivated
        // as it is claimed.
        requestRecord.set(IResourceExchangeTrackable.Field.ACTIVE, false).set(IResourceExchangeTrackable.Field.NONCE, nonce).set(IResourceExchangeTrackable.Field.TARGET_INSTANCE_SYS_ID, this.fRequesterInstanceId).set(IResourceExchangeTrackable.Field.TARGET_INSTANCE_HOST, requestPayload.getTargetInstanceHost()).persistKeySpecData(requestPayload.getKeySpecData());
        this.fStatusTracker.updateWithStatusChanged(requestRecord, KMFKeyExchangeStatus.PENDING_APPROVAL, this.fCurrentUser);
        return requestRecord;
    }

    @Override
    public IResourceExchangeRequest setupRequest(IResourceExchangeRequest requestSetup, String nonce) throws KMFResourceExchangeException {
        if (requestSetup == null || StringUtil.nil(nonce)) {
            this.fErrorHandler.pushErrorMessage("Unable to start up the request due to invalid input, either request or request message is null.").reportException();
        }

        // ACTIVE is set to false again here, matching registration, before the status moves to
        // REQUEST_SENT under fCurrentUser.
        requestSetup.set(IResourceExchangeTrackable.Field.NONCE, nonce);
        requestSetup.set(IResourceExchangeTrackable.Field.ACTIVE, false);
        this.fStatusTracker.updateWithStatusChanged(requestSetup, KMFKeyExchangeStatus.REQUEST_SENT, this.fCurrentUser);
        return requestSetup;
    }
}
