/*
 * Cron job that runs the current license's daily renewal and activates the license it returns,
 * once a day at a random minute of the 2 o'clock hour. Renewal errors are logged, never thrown to
 * the scheduler.
 */
package com.jalretia.license;

import com.jalretia.lib.CronOperation;
import com.jalretia.lib.log.ZELog;
import com.jalretia.license.licenses.License;
import com.jalretia.op.ModuleName;

import java.util.Random;

import org.openzal.zal.Utils;

class LicenseRenewalCron implements CronOperation
{
  private LicenseManager mLicenseManager;
  /**
   * Empty until the scheduler assigns an id through setId.
   */
  private String         mId = "";
  private String         mCronString;

  LicenseRenewalCron(LicenseManager licenseManager)
  {
    mLicenseManager = licenseManager;

    // The minute is fixed per instance within 0–59; a draw of 37 gives "37 2 * * *", spreading
    // renewal times across installations.
    Random random = new Random();
    int minute = random.nextInt(60);
    mCronString = String.valueOf(minute)+" 2 * * *";
  }

  @Override
  public ModuleName getModule()
  {
    return ModuleName.CORE;
  }

  @Override
  public String getName()
  {
    return "LicenseRenewal";
  }

  @Override
  public String getCronString()
  {
    return mCronString;
  }

  @Override
  public String getId()
  {
    return mId;
  }

  @Override
  public void setId(String id)
  {
    mId = id;
  }

  @Override
  public void run()
  {
    License license = mLicenseManager.getLicense();

    try {
      License newLicense = license.dailyRenewal(mLicenseManager);
      mLicenseManager.activateNewLicense(newLicense);
    }
    catch(License.LicenseRenewError ex)
    {
      ZELog.core.warn("Unable to renew license: "+ Utils.exceptionToString(ex));
    }
    catch(Throwable ex)
    {
      ZELog.core.crit("Unable to renew license: "+Utils.exceptionToString(ex));
    }
  }
}
