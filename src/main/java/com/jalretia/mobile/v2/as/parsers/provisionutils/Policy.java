/*
 * Immutable result of PolicyParser holding the policy type, key and status, each an Optional that
 * stays empty when its tag was missing.
 */
package com.jalretia.mobile.v2.as.parsers.provisionutils;

import com.jalretia.mobile.v2.as.commands.Optional;

public class Policy {
    private final Optional<ProvisionType> mPolicyType;
    private final Optional<String> mPolicyKey;
    private final Optional<PolicyStatusRequest> mStatus;

    public Optional<String> getPolicyKey() {
        return mPolicyKey;
    }

    public Optional<PolicyStatusRequest> getPolicyStatus() {
        return mStatus;
    }

    public Optional<ProvisionType> getPolicyType() {
        return mPolicyType;
    }

    public Policy(Optional<ProvisionType> type, Optional<String> key, Optional<PolicyStatusRequest> status) {
        mPolicyType = type;
        mPolicyKey = key;
        mStatus = status;
    }
}
