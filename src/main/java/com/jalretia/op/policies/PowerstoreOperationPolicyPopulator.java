/*
 * Registers two policies for the POWERSTORE module: a no-duplicate policy built directly and a
 * license policy from the injected factory. Both are created once in the constructor, so every
 * populate call hands the manager the same two instances.
 */
package com.jalretia.op.policies;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.op.ModuleName;

/**
 * Adds {@link NoDuplicatedOperationPolicy} policy to the operations in the {@link ModuleName#POWERSTORE} module.
 */
@Singleton
public class PowerstoreOperationPolicyPopulator implements OperationPolicyPopulator
{
  private final NoDuplicatedOperationPolicy mNoDuplicatedOperationPolicy;
  private final ModuleLicensedPolicy mModuleLicensedPolicy;

  @Inject
  public PowerstoreOperationPolicyPopulator(ModuleLicensedPolicyFactory moduleLicensedPolicyFactory)
  {
    mNoDuplicatedOperationPolicy = new NoDuplicatedOperationPolicy();
    mModuleLicensedPolicy = moduleLicensedPolicyFactory.create(ModuleName.POWERSTORE);
  }

  @Override
  public void populate(OperationPolicyManager policyManager)
  {
    policyManager.addPolicy(ModuleName.POWERSTORE, mNoDuplicatedOperationPolicy);
    policyManager.addPolicy(ModuleName.POWERSTORE, mModuleLicensedPolicy);
  }
}
