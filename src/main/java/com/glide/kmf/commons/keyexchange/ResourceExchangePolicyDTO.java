/*
 * Carries one policy decision for a crypto spec and recipient instance. The three-argument
 * constructor leaves module and approval type null, while the five-argument constructor requires
 * all five values.
 */
package com.glide.kmf.commons.keyexchange;

import com.glide.kmf.commons.PolicyResult;

import java.util.Objects;

public class ResourceExchangePolicyDTO {
    /**
     * Not final because the five-argument constructor assigns it after delegating to the
     * three-argument one.
     */
    private String fCryptoModuleId;
    private final String fCryptoSpecId;
    private final String fInstanceRecipient;
    private final PolicyResult fPolicyResult;
    private KMFResourceExchangePolicyApprovalType fApprovalType;

    public ResourceExchangePolicyDTO(String cryptoSpecId, String instanceRecipient,
            PolicyResult result) {
        // requireNonNull throws NullPointerException at construction, so these three getters never
        // return null.
        this.fCryptoSpecId = Objects.requireNonNull(cryptoSpecId);
        this.fInstanceRecipient = Objects.requireNonNull(instanceRecipient);
        this.fPolicyResult = Objects.requireNonNull(result);
    }

    public ResourceExchangePolicyDTO(String cryptoModuleId, String cryptoSpecId,
            String instanceRecipient, PolicyResult result, KMFResourceExchangePolicyApprovalType approvalType) {
        this(cryptoSpecId, instanceRecipient, result);
        // Only the five-argument path sets this and fApprovalType; objects made with three
        // arguments return null from their getters.
        this.fCryptoModuleId = Objects.requireNonNull(cryptoModuleId);
        this.fApprovalType = Objects.requireNonNull(approvalType);
    }

    public String getCryptoModuleSysId() {
        return fCryptoModuleId;
    }

    public String getCryptoSpecSysId() {
        return fCryptoSpecId;
    }

    public String getInstanceRecipient() {
        return fInstanceRecipient;
    }

    public PolicyResult getPolicyResult() {
        return fPolicyResult;
    }

    public KMFResourceExchangePolicyApprovalType getApprovalType() {
        return fApprovalType;
    }
}
