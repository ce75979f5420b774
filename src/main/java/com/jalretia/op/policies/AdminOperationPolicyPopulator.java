/*
 * Registers the license check for the admin module with the policy manager. It is a singleton, so
 * one policy instance is built and reused.
 */
package com.jalretia.op.policies;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.op.ModuleName;

@Singleton
public class AdminOperationPolicyPopulator implements OperationPolicyPopulator {

    private final ModuleLicensedPolicy mModuleLicensedPolicy;

    @Inject
    public AdminOperationPolicyPopulator(
            ModuleLicensedPolicyFactory moduleLicensedPolicyFactory
    ) {
        // The factory supplies the license manager and binds this policy to ModuleName.ADMIN.
        mModuleLicensedPolicy = moduleLicensedPolicyFactory.create(ModuleName.ADMIN);
    }

    @Override
    public void populate(OperationPolicyManager policyManager) {
        policyManager.addPolicy(ModuleName.ADMIN, mModuleLicensedPolicy);
    }
}
