/*
 * Builds the set of queueing policies for the backup module and registers them with the policy
 * manager. The set covers the full scan, smart scan, purge and coherency groups, plus the license,
 * queue-size and restore-account checks. The manager checks these in registration order and stops
 * at the first one that refuses. So the order in populate decides which reject cause a caller sees
 * when several policies would refuse. The class is a singleton, so these instances are created
 * once.
 */
package com.jalretia.op.policies;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;

@Singleton
public class BackupOperationPolicyPopulator implements OperationPolicyPopulator
{
  /**
   * Refuses a full scan while any visited operation is in the full scan group.
   */
  private final OnlyOneOperationGroupPolicy        mFullscanPolicy;
  private final ModuleLicensedPolicy               mModuleLicensedPolicy;
  private final LimitedQueueSizePolicy             mLimitedQueueSizePolicy;
  private final RestoreAccountOperationPolicy      mRestoreAccountOperationPolicy;
  /**
   * Smart scan and purge use the queued-count policy, while full scan and coherency refuse on any
   * existing member of their group.
   */
  private final OneRunningAndOneQueuedPolicy       mOnlyOneSmartScan;
  private final OneRunningAndOneQueuedPolicy       mOnlyOnePurge;
  private final OnlyOneOperationGroupPolicy        mOnlyOneCoherency;

  @Inject
  public BackupOperationPolicyPopulator(
    ModuleLicensedPolicyFactory moduleLicensedPolicyFactory,
    LimitedQueueSizePolicy limitedQueueSizePolicy,
    RestoreAccountOperationPolicy restoreAccountOperationPolicy
  )
  {
    mLimitedQueueSizePolicy = limitedQueueSizePolicy;
    mRestoreAccountOperationPolicy = restoreAccountOperationPolicy;
    mFullscanPolicy = new OnlyOneOperationGroupPolicy(OperationGroup.FULL_SCAN);
    mModuleLicensedPolicy = moduleLicensedPolicyFactory.create(ModuleName.BACKUP);
    mOnlyOneSmartScan = new OneRunningAndOneQueuedPolicy(OperationGroup.SMART_SCAN);
    mOnlyOnePurge = new OneRunningAndOneQueuedPolicy(OperationGroup.PURGE);
    mOnlyOneCoherency = new OnlyOneOperationGroupPolicy(OperationGroup.COHERENCY);
  }

  @Override
  public void populate(OperationPolicyManager policyManager)
  {
    // Registered first, so a duplicate full scan is reported with the group message even when
    // other checks would also fail.
    policyManager.addPolicy(ModuleName.BACKUP, mFullscanPolicy);
    policyManager.addPolicy(ModuleName.BACKUP, mModuleLicensedPolicy);
    policyManager.addPolicy(ModuleName.BACKUP, mLimitedQueueSizePolicy);
    policyManager.addPolicy(ModuleName.BACKUP, mOnlyOneSmartScan);
    policyManager.addPolicy(ModuleName.BACKUP, mOnlyOnePurge);
    policyManager.addPolicy(ModuleName.BACKUP, mOnlyOneCoherency);
    // Added last, so it runs only after every earlier check has passed.
    policyManager.addPolicy(ModuleName.BACKUP, mRestoreAccountOperationPolicy);
  }
}
