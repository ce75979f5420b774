/*
 * Allows queueing only while the current license covers a fixed module. The operation and manager
 * arguments are not consulted.
 */
package com.jalretia.op.policies;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.license.LicenseManager;
import com.jalretia.op.ModuleName;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;

public class ModuleLicensedPolicy implements OperationPolicy
{

  private final LicenseManager mLicenseManager;
  private final ModuleName     mModuleName;

  @Inject
  public ModuleLicensedPolicy(
    LicenseManager licenseManager,
    @Assisted ModuleName moduleName
  )
  {
    mLicenseManager = licenseManager;
    mModuleName = moduleName;
  }

  @Override
  public boolean canBeQueued(Operation operationToBeQueued, OperationManager operationManager)
  {
    // The license is fetched on each check, so a license change takes effect without
    // re-registering the policy.
    return mLicenseManager.getLicense().isModuleLicensed(mModuleName.toString());
  }

  @Override
  public String rejectCause()
  {
    return "Operation cannot be queued because module "+mModuleName+" is not licensed.";
  }
}
