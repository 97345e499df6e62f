/*
 * Base for processors that turn an incoming key exchange request payload into a tracked request
 * record. Callers configure a processor through the chained setters, each of which returns this.
 * They then validate the payload and call registerRequestDetails and setupRequest, which
 * subclasses implement against the shared status tracker. The error handler collects failure text,
 * and validation reports through it rather than throwing.
 */
package com.glide.kmf.commons.keyexchange.requestprocessor;

import com.glide.kmf.commons.exceptions.KMFResourceExchangeException;
import com.glide.kmf.commons.keyexchange.IResourceExchangeRequest;
import com.glide.kmf.commons.keyexchange.IResourceExchangeTrackable;
import com.glide.kmf.commons.keyexchange.KMFResourceExchangeErrorHandler;
import com.glide.kmf.messages.payload.keyexchange.KMFKeyExchangeRequest;
import com.glide.util.StringUtil;

public abstract class AKMFResourceExchangeRequestProcessor {
    protected IResourceExchangeTrackable fStatusTracker;
    /**
     * Stays "unknown" unless setCurrentUser is called, and subclasses pass it as the acting user
     * on status changes.
     */
    protected String fCurrentUser = "unknown";
    /**
     * Must be set before validation runs, since every failing check pushes its message here.
     */
    protected KMFResourceExchangeErrorHandler fErrorHandler;
    protected String fRequesterInstanceId;
    protected String fSourceInstanceId;
    protected String fKeySourceHostAddress;

    public abstract IResourceExchangeRequest registerRequestDetails(KMFKeyExchangeRequest requestPayload, String nonce) throws KMFResourceExchangeException;

    public abstract IResourceExchangeRequest setupRequest(IResourceExchangeRequest requestSetup, String nonce) throws KMFResourceExchangeException;

    /**
     * Runs the checks in order and stops at the first failure, pushing one message and returning
     * false. For example, a payload with no key spec data and a wrong message type reports only
     * the key spec message. A null payload, or a nonce for which StringUtil.nil is true, is caught
     * before anything else.
     */
    public boolean validateRequestPayload(KMFKeyExchangeRequest requestPayload, String nonce) {
        if (requestPayload == null || StringUtil.nil(nonce)) {
            this.fErrorHandler.pushErrorMessage("Unable to validate request due to invalid input parameters.");
            return false;
        } else if (requestPayload.getKeySpecData() == null) {
            this.fErrorHandler.pushErrorMessage("The keys pec data is missing.");
            return false;
        } else if (StringUtil.nil(requestPayload.getCryptoModuleSysId()) || StringUtil.nil(requestPayload.getKeySpecId())) {
            this.fErrorHandler.pushErrorMessage("The Crypto Module or Crypto Spec is null.");
            return false;
        } else if (!requestPayload.getMessageType().equalsIgnoreCase("KeyExchangeRequest")) {
            this.fErrorHandler.pushErrorMessage("The incoming request message is not a key exchange request.");
            return false;
        } else {
            return true;
        }
    }

    public AKMFResourceExchangeRequestProcessor setRequesterInstanceId(String requesterInstanceId) {
        this.fRequesterInstanceId = requesterInstanceId;
        return this;
    }

    public AKMFResourceExchangeRequestProcessor setStatusTracker(IResourceExchangeTrackable statusTracker) {
        this.fStatusTracker = statusTracker;
        return this;
    }

    public AKMFResourceExchangeRequestProcessor setErrorHandler(KMFResourceExchangeErrorHandler errorHandler) {
        this.fErrorHandler = errorHandler;
        return this;
    }

    public AKMFResourceExchangeRequestProcessor setSourceInstanceId(String sourceInstanceId) {
        this.fSourceInstanceId = sourceInstanceId;
        return this;
    }

    public AKMFResourceExchangeRequestProcessor setCurrentUser(String currentUser) {
        this.fCurrentUser = currentUser;
        return this;
    }

    public AKMFResourceExchangeRequestProcessor setKeySourceHostAddress(String keySourceHost) {
        this.fKeySourceHostAddress = keySourceHost;
        return this;
    }
}
