package com.glide.kmf.commons.keyexchange.requestprocessor;

import com.glide.kmf.commons.exceptions.KMFResourceExchangeException;
import com.glide.kmf.commons.keyexchange.IResourceExchangeRequest;
import com.glide.kmf.commons.keyexchange.IResourceExchangeTrackable;
import com.glide.kmf.commons.keyexchange.KMFKeyExchangeStatus;
import com.glide.util.StringUtil;

/**
 * Request processor for recurring key clone.
 * Recurring clone requests are registered the same way as adhoc requests (i.e. registerRequestDetails is not
 * overridden).
 *
 * setupRequest marks the recurring data clone request as inactive.
 */
public class KMFRecurringRequestProcessor extends KMFAdhocRequestProcessor {
    @Override
    public IResourceExchangeRequest setupRequest(IResourceExchangeRequest requestSetup, String nonce) throws KMFResourceExchangeException {
        // requestSetup is dereferenced right after this check.
        if (requestSetup == null || StringUtil.nil(nonce)) {
            this.fErrorHandler.pushErrorMessage("Unable to update the recurring clone request due to invalid input, either request or request message is null.").reportException();
        }

        // Both fields are set before the status update call, which receives this same record
        // object.
        requestSetup.set(IResourceExchangeTrackable.Field.NONCE, nonce);
        requestSetup.set(IResourceExchangeTrackable.Field.ACTIVE, false);
        this.fStatusTracker.updateWithStatusChanged(requestSetup, KMFKeyExchangeStatus.REQUEST_SENT, this.fCurrentUser);
        return requestSetup;
    }
}
