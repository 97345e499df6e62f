/*
 * Sets the given request record's status to LOCAL_ERROR through the tracker, acting for the stored
 * user, and ignores which error code it receives.
 */
package com.glide.kmf.commons.keyexchange;

import java.util.function.Function;

public class KMFResourceExchangeErrorObserver implements Function<KMFResourceExchangeErrorCode, Boolean>{

    private IResourceExchangeRequest fRequestRecordToUpdate;
    private IResourceExchangeTrackable fStatusTracker;
    private String fCurrentUser;
    
    public KMFResourceExchangeErrorObserver(IResourceExchangeRequest forRequestRecord, IResourceExchangeTrackable requestStatusTracker, String currentUserSysId) {
        this.fRequestRecordToUpdate = forRequestRecord;
        this.fStatusTracker = requestStatusTracker;
        fCurrentUser = currentUserSysId;
    }
    
    @Override
    public Boolean apply(KMFResourceExchangeErrorCode errorCode) {
        fStatusTracker.updateWithStatusChanged(fRequestRecordToUpdate, KMFKeyExchangeStatus.LOCAL_ERROR, fCurrentUser);
        // Always TRUE, and the error handler does not read the result.
        return Boolean.TRUE;
    }

}
