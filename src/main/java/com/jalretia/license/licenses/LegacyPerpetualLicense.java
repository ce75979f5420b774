/*
 * Represents an uploaded license with no end date whose paid modules are tied to one Zimbra major
 * version. A module check looks the module up through the inherited getModule. It refuses a
 * non-free module when the running server's major version differs from the stored one, and
 * otherwise asks the module's quantity whether the current global account count fits. The anomaly
 * list reports undersized backup, mobile and admin modules plus a blacklisted order id. Because
 * the license never expires, the age and comparison queries report nothing.
 */
package com.jalretia.license.licenses;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.Blacklist;
import com.jalretia.license.LicenseModule;
import com.jalretia.license.LicenseUtils;
import com.jalretia.license.RawLicense;
import com.jalretia.license.anomaly.AnomalyCriticalBlacklisted;
import com.jalretia.license.anomaly.LicenseAnomalyList;
import com.jalretia.license.quantity.NoLicensedUsers;
import com.jalretia.utils.GlobalAccountCount;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Collection;

import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Version;
import org.openzal.zal.lib.ZimbraVersion;

public class LegacyPerpetualLicense extends UploadedLicense
{
  /**
   * Version the license was issued for; checkZimbraVersion compares it only by major number
   * against the running server.
   */
  private final ZimbraVersion mZimbraVersion;

  public LegacyPerpetualLicense(boolean isPaid,
                                GlobalAccountCount globalAccountCount,
                                long orderId,
                                Calendar startDate,
                                String company,
                                String reseller,
                                String customer,
                                String storeEmail,
                                String paymentEmail,
                                ZimbraVersion zimbraVersion,
                                Clock clock,
                                Collection<LicenseModule> modules,
                                String licenseText,
                                RawLicense rawLicense) throws InvalidParameterException
  {
    super(isPaid, globalAccountCount, orderId, startDate, company, reseller, customer, storeEmail, paymentEmail, clock, modules, licenseText, rawLicense);
    mZimbraVersion = zimbraVersion;
  }

  @Override
  public String getLicenseTypeName()
  {
    return "Perpetual";
  }

  @Override
  public boolean isModuleLicensed(String moduleName)
  {
    LicenseModule module = getModule(moduleName);
    // Free modules skip the version check but still go through the user-count check below. Paid
    // modules on a different major version are refused whatever the account count.
    if (!module.isFreeModule && !checkZimbraVersion())
    {
      return false;
    }
    return module.quantity.areUsersLicensed(mGlobalAccountCount.get());
  }

  @Override
  public void postCheckUpdate(JSONObject checkUpdateAnswer)
  {
  }

  public boolean checkZimbraVersion()
  {
    Version zimbraVersion = ZimbraVersion.current;
    // Only the major number of the running server is passed to the comparison, so minor releases
    // do not affect the outcome.
    return mZimbraVersion.is(zimbraVersion.getMajor());
  }

  @Override
  public boolean isModulePresent(String moduleName)
  {
    LicenseModule module = getModule(moduleName);
    // A free module counts as present even when its quantity is NoLicensedUsers.
    if (module.isFreeModule)
    {
      return true;
    }
    return !(module.quantity instanceof NoLicensedUsers);
  }

  @Override
  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber)
  {
    LicenseAnomalyList anomalyList = new LicenseAnomalyList();
    // Undersize checks are limited to these three modules, so other modules never produce a size
    // anomaly here.
    String[] modules = { "ZxBackup", "ZxMobile", "ZxAdmin" };

    for (String module : modules)
    { // Add the undersized anomalies
      LicenseModule licenseModule = getModule(module);
      LicenseUtils.addUndersizedAnomalyIfNecessary(anomalyList, licenseModule.quantity, globalAccountNumber);
    }


    if (blacklist.contains(mOrderId))
    {
      anomalyList.add(new AnomalyCriticalBlacklisted());
    }

    return anomalyList;
  }

  @Override
  public  boolean isOlderThan(Calendar date)
  {
    // Always false, so a PurchasedLicense comparing against this license never finds it older.
    return false;
  }

  @Override
  public LicenseNotificationList compareWith(License license)
  {
    // Comparing against another license yields no notifications, so the result is always empty.
    LicenseNotificationList result = new LicenseNotificationList();
    return result;
  }

  @Override
  public String getLicenseText()
  {
    return mLicenseText;
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject info)
  {
    info.put("dateStart", mStartDate.getTimeInMillis());
    info.put("zimbraVersion", mZimbraVersion);
    // Always reported as not expired, since this license has no end date.
    info.put("expired", false);
  }

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject obj)
  {
    obj.put("dateStart", mStartDate.getTimeInMillis());
  }
}
