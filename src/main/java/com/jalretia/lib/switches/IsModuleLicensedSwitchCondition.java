/*
 * Switch condition that lets a switch turn on only when the current license covers one module, and
 * always lets it turn off; Guice assisted injection supplies the module.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.license.LicenseManager;
import com.jalretia.op.ModuleName;

public class IsModuleLicensedSwitchCondition implements SwitchCondition
{
  private final LicenseManager mLicenseManager;
  private final ModuleName mRequiredModule;

  @Inject
  public IsModuleLicensedSwitchCondition(
    LicenseManager licenseManager,
    @Assisted ModuleName requiredModule
  ){
    mLicenseManager = licenseManager;
    mRequiredModule = requiredModule;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    // The license is fetched on each call, so a license change counts at the next turn-on attempt;
    // the module is matched by its toString() form.
    if( ! mLicenseManager.getLicense().isModuleLicensed(mRequiredModule.toString()) )
    {
      conditionNotification.setNotificationMessage(mRequiredModule.getCommercialName() + " is not licensed.");
      return false;
    }

    return true;
  }
}
