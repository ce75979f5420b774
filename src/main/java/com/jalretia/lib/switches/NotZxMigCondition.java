/*
 * Switch condition that refuses to turn on while the current license is a MigLicense, leaving a
 * message in the notification, and never refuses to turn off.
 */
package com.jalretia.lib.switches;

import com.jalretia.license.LicenseManager;
import com.jalretia.license.licenses.MigLicense;

public class NotZxMigCondition implements SwitchCondition
{
  private final LicenseManager mLicenseManager;

  public NotZxMigCondition(
    LicenseManager licenseManager
  )
  {
    mLicenseManager = licenseManager;
  }

  private boolean isMig()
  {
    // Evaluated on every offToOn call, so it follows whichever license the manager holds at that
    // moment.
    return mLicenseManager.getLicense() instanceof MigLicense;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    if( isMig() )
    {
      conditionNotification.setNotificationMessage("Service cannot be started in ZxMig");
      return false;
    }
    return true;
  }
}
