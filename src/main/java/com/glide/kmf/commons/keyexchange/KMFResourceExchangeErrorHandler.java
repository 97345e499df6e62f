/*
 * Gathers the details of a failed resource exchange through chained setters, then reportException
 * hands the error code to each registered observer and throws an exception whose message is built
 * by generateLog. Every setter returns the same instance, so callers can set fields in any order
 * before reporting, and any field left unset prints as "null" in the log. Messages and observers
 * stay in the instance between reports: nothing shown removes pushed messages, and observers go
 * only through clearAllObservers.
 */
package com.glide.kmf.commons.keyexchange;

import com.glide.kmf.commons.exceptions.KMFResourceExchangeException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.function.Function;

/**
 * Local error handler for resource exchanges. Collects error details, notifies the registered
 * observers and throws the resulting exception.
 */
public class KMFResourceExchangeErrorHandler {
    
    public KMFResourceExchangeErrorHandler pushErrorMessage(String errorMessage) {
        // Adding at the front makes the newest message print first: pushing "a" then "b" logs
        // "b\na\n".
        fErrorMessages.addFirst(errorMessage);
        return this;
    }
    
    public KMFResourceExchangeErrorHandler setRequesterInstanceId(String requesterInstanceId) {
        fRequesterInstanceId = requesterInstanceId;
        return this;
    }
    
    /**
     * Report the exception by propagating exceptions to all registered observers.
     * @throws KMFResourceExchangeException 
     */
    public void reportException() throws KMFResourceExchangeException {
        // Observers run in the order they were added, and their Boolean results are ignored; a
        // runtime exception thrown by an observer skips the remaining observers and the throw
        // below.
        if (fErrorObservers.size() != 0) {
            for (Function<KMFResourceExchangeErrorCode, Boolean> observer : fErrorObservers) {
                observer.apply(fErrorCode);
            }
        }
        // The method never returns normally, even with no observers registered, so callers must
        // treat it as the end of their control path.
        throw new KMFResourceExchangeException(generateLog(), fErrorCode);
    }
    
    
    public String generateLog() {
        StringBuilder sb = new StringBuilder();
        // StringBuilder appends a null prefix as the text "null", so an unset prefix still shows
        // up at the start of the log.
        sb.append(fLogPreix);
        for (String errLogStatement : fErrorMessages) {
            sb.append(errLogStatement).append(LINE_BREAKER);
        }
        
        // Each %s takes the field's string form, so null fields print "null" and the error code
        // and frequency print their enum toString.
        String format = "Error details, Error Code: %s\nCrypto Module: %s, Crypto Spec: %s, nonce: %s, Message Type: %s, Resource Owner Instance Id: %s, Resource Owner Host: %s, Requester Instance Id: %s, Requester Host Address: %s,Exchange Frequency: %s\n";
        sb.append(String.format(format, 
                fErrorCode,
                fCryptoModuleId,
                fCryptoSpecId,
                fNonce,
                fMessageType,
                fResourceOwnerInstanceId,
                fResourceOwnerHostAddress, 
                fRequesterInstanceId,
                fRequesterHostAddress,
                fExchangeFrequency
                ));
        
        return sb.toString();
        
    }
    
    public KMFResourceExchangeErrorHandler setRequestedCryptoModule(String cryptoModuleId) {
        fCryptoModuleId = cryptoModuleId;
        return this;
    }
    
    public KMFResourceExchangeErrorHandler setRequestedCryptoSpec(String cryptoSpecId) {
        fCryptoSpecId = cryptoSpecId;
        return this;
    }
    
    public KMFResourceExchangeErrorHandler setMessageType(String payloadType) {
        fMessageType = payloadType;
        return this;
    }
    
    public KMFResourceExchangeErrorHandler addErrorObserver(Function<KMFResourceExchangeErrorCode, Boolean> errorObserver) {
        fErrorObservers.add(errorObserver);
        return this;
    }
    
    public KMFResourceExchangeErrorHandler setResourceOwnerInstanceId(String resourceOwnerInstanceId) {
        fResourceOwnerInstanceId = resourceOwnerInstanceId;
        return this;
    }
    
    public KMFResourceExchangeErrorHandler setLogPrefix(String prefix) {
        fLogPreix = prefix;
        return this;
    }
    
    public KMFResourceExchangeErrorHandler setRequesterHostAddress(String requesterHostAddress) {
        fRequesterHostAddress = requesterHostAddress;
        return this;
    }
    
    public KMFResourceExchangeErrorHandler clearAllObservers() {
        fErrorObservers.clear();
        return this;
    }
    
    public KMFResourceExchangeErrorHandler setErrorCode(KMFResourceExchangeErrorCode errorCode) {
        fErrorCode = errorCode;
        return this;
    }
    
    public KMFResourceExchangeErrorHandler setNonce(String nonce) {
        fNonce = nonce;
        return this;
    }
    
    public KMFResourceExchangeErrorHandler setExchangeFrequency(KMFResourceExchangeFrequencyType exchangeFrequency) {
        fExchangeFrequency = exchangeFrequency;
        return this;
    }
    
    public KMFResourceExchangeErrorHandler setResourceOwnerHostAddress(String resourceOwnerHostAddress) {
        fResourceOwnerHostAddress = resourceOwnerHostAddress;
        return this;
    }
    
    private static final String LINE_BREAKER = "\n";
    
    private String fRequesterInstanceId;
    private String fRequesterHostAddress;
    private String fResourceOwnerInstanceId;
    private String fResourceOwnerHostAddress;
    
    private String fCryptoModuleId;
    private String fCryptoSpecId;
    private String fNonce;
    private String fMessageType;
    private KMFResourceExchangeErrorCode fErrorCode;
    private String fLogPreix;
    /**
     * Used as a stack through addFirst, so iteration in generateLog walks from the newest message
     * to the oldest.
     */
    private ArrayDeque<String> fErrorMessages = new ArrayDeque<>();
    /**
     * A list, not a set, so the same observer added twice runs twice per report.
     */
    private ArrayList<Function<KMFResourceExchangeErrorCode, Boolean>> fErrorObservers = new ArrayList<>();
    private KMFResourceExchangeFrequencyType fExchangeFrequency;

    
}
