/*
 * Chooses and configures a request processor from the exchange frequency. The constructor reads
 * the status tracker and error handler from the host once, so every processor this builder makes
 * gets those same references. The setters store per-request values that build passes on.
 * setExchangeFrequencyType must be called before build, because switching on a null enum throws
 * NullPointerException.
 */
package com.glide.kmf.commons.keyexchange;

import com.glide.kmf.commons.keyexchange.requestprocessor.AKMFResourceExchangeRequestProcessor;
import com.glide.kmf.commons.keyexchange.requestprocessor.KMFAdhocRequestProcessor;
import com.glide.kmf.commons.keyexchange.requestprocessor.KMFOneTimeRequestProcessor;
import com.glide.kmf.commons.keyexchange.requestprocessor.KMFRecurringRequestProcessor;

public class KMFResourceExchangeRequestProcessorBuilder {
    
    public KMFResourceExchangeRequestProcessorBuilder(AKMFResourceExchangeHost resourceExchangeHost) {
        // Read only here, so build passes on whatever the host returned when the builder was
        // created.
        fStatusTracker = resourceExchangeHost.getStatusTracker();
        fErrorHandler = resourceExchangeHost.getErrorHandler();
    }
    
    public AKMFResourceExchangeRequestProcessor build() {
        // A null fExchangeFrequency throws NullPointerException at this switch and never reaches
        // the default branch.
        switch(fExchangeFrequency) {
            case RECURRING_CLONE : return new KMFRecurringRequestProcessor()
                                                .setStatusTracker(fStatusTracker)
                                                .setErrorHandler(fErrorHandler)
                                                .setRequesterInstanceId(fRequesterInstanceId)
                                                .setCurrentUser(fCurrentUser)
                                                .setKeySourceHostAddress(fKeySourceHostAddress)
                                                .setSourceInstanceId(KMFResourceExchangeRestUtil.getInstanceId());
            case AD_HOC : return new KMFAdhocRequestProcessor()
                                    .setStatusTracker(fStatusTracker)
                                    .setErrorHandler(fErrorHandler)
                                    .setRequesterInstanceId(fRequesterInstanceId)
                                    .setCurrentUser(fCurrentUser)
                                    .setKeySourceHostAddress(fKeySourceHostAddress)
                                    .setSourceInstanceId(KMFResourceExchangeRestUtil.getInstanceId());
            // Unlike the other two branches, this one passes no key source host address, so
            // setKeySourceHost has no effect for one-time clones.
            case ONE_TIME_CLONE : return new KMFOneTimeRequestProcessor()
                                                .setStatusTracker(fStatusTracker)
                                                .setErrorHandler(fErrorHandler)
                                                .setRequesterInstanceId(fRequesterInstanceId)
                                                .setCurrentUser(fCurrentUser)
                                                .setSourceInstanceId(KMFResourceExchangeRestUtil.getInstanceId());
            // Reached only by a constant outside the three handled above, and then callers get
            // null.
            default : return null;
        }
    }

    public KMFResourceExchangeRequestProcessorBuilder setExchangeFrequencyType(KMFResourceExchangeFrequencyType exchangeFrequency) {
        fExchangeFrequency = exchangeFrequency;
        return this;
    }
    
    public KMFResourceExchangeRequestProcessorBuilder setRequesterInstanceId(String requesterInstanceId) {
        fRequesterInstanceId = requesterInstanceId;
        return this;
    }
    
    public KMFResourceExchangeRequestProcessorBuilder setCurrentUser(String userName) {
        fCurrentUser = userName;
        return this;
    }
    
    public KMFResourceExchangeRequestProcessorBuilder setKeySourceHost(String keySourceHostAddress) {
        fKeySourceHostAddress = keySourceHostAddress;
        return this;
    }
    
    /**
     * Every field stays null until its setter runs, and unset strings reach the processor as null.
     */
    private KMFResourceExchangeFrequencyType fExchangeFrequency;
    private IResourceExchangeTrackable fStatusTracker;
    private KMFResourceExchangeErrorHandler fErrorHandler;
    private String fRequesterInstanceId;
    private String fCurrentUser;
    private String fKeySourceHostAddress;
}
