/*
 * Models an uploaded license valid between a required start date and end date, reading the current
 * time from the inherited clock. isModuleLicensed lets free modules through and refuses other
 * modules outside the date window. Otherwise it asks the module's quantity about the current
 * global account count. getAnomalyList adds undersize anomalies, then either a not-started anomaly
 * or an expired or near-expiry one, then a blacklist anomaly. compareWith warns when the other
 * license reports being older than this license's end date.
 */
package com.jalretia.license.licenses;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.Blacklist;
import com.jalretia.license.LicenseModule;
import com.jalretia.license.LicenseUtils;
import com.jalretia.license.RawLicense;
import com.jalretia.license.anomaly.AnomalyCriticalBlacklisted;
import com.jalretia.license.anomaly.AnomalyCriticalExpired;
import com.jalretia.license.anomaly.AnomalyWarningExpire;
import com.jalretia.license.anomaly.LicenseAnomalyList;
import com.jalretia.license.quantity.NoLicensedUsers;
import com.jalretia.notifications.WarningOlder;
import com.jalretia.utils.GlobalAccountCount;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Collection;

import org.openzal.zal.lib.Clock;

public class PurchasedLicense extends UploadedLicense
{
  /**
   * Instant after which the license counts as expired; the constructor guarantees it is non-null.
   */
  private final Calendar mEndDate;

  public PurchasedLicense(final boolean isPaid,
                          final GlobalAccountCount globalAccountCount,
                          final long orderId,
                          final Calendar startDate,
                          final Calendar endDate,
                          final String company,
                          final String reseller,
                          final String customer,
                          final String storeEmail,
                          final String paymentEmail,
                          final Clock clock,
                          final Collection<LicenseModule> modules,
                          final String licenseText,
                          final RawLicense rawLicense) throws InvalidParameterException
  {
    super(isPaid, globalAccountCount, orderId, startDate, company, reseller, customer, storeEmail, paymentEmail, clock, modules, licenseText, rawLicense);
    // This check runs after super, so the superclass constructor has already run, even with a null
    // start date.
    if (startDate == null || endDate == null)
    {
      throw new InvalidParameterException("Start or end date are null");
    }
    mEndDate = endDate;
  }

  @Override
  public String getLicenseTypeName()
  {
    return "Purchased";
  }

  @Override
  public boolean isModuleLicensed(String moduleName)
  {
    LicenseModule module = getModule(moduleName);
    // Free modules return true before any date or user-count check.
    if (module.isFreeModule)
    {
      return true;
    }

    if (!isDateValid())
    {
      return false;
    }
    return module.quantity.areUsersLicensed(mGlobalAccountCount.get());
  }

  public boolean isDateValid()
  {
    final boolean started = isStarted();
    final boolean expired = isExpired();
    // isStarted comes from the superclass, and both conditions must hold, so validity spans from
    // the start date through the end date.
    return started && !expired;
  }

  public boolean isExpired()
  {
    Calendar now = mClock.getCurrentTime();
    // Uses strictly after, so at exactly the end instant the license is not yet expired.
    return now.after(mEndDate);
  }

  @Override
  public void postCheckUpdate(JSONObject checkUpdateAnswer)
  {
  }

  @Override
  public boolean isModulePresent(String moduleName)
  {
    LicenseModule module = getModule(moduleName);
    // Free modules get no special case here, so presence depends only on the quantity type.
    return !(module.quantity instanceof NoLicensedUsers);
  }

  @Override
  public LicenseAnomalyList getAnomalyList(final Blacklist blacklist, final long globalAccountNumber)
  {
    LicenseAnomalyList anomalyList = new LicenseAnomalyList();
    String[] modules = { "ZxBackup", "ZxMobile", "ZxAdmin" };

    for (String module : modules)
    {
      // Add the undersized anomalies
      LicenseModule licenseModule = getModule(module);
      LicenseUtils.addUndersizedAnomalyIfNecessary(anomalyList, licenseModule.quantity, globalAccountNumber);
    }

    // A license that has not started gets only the not-started anomaly; expiry is evaluated only
    // once it has started.
    if (!isStarted())
    {
      anomalyList.add(new AnomalyNotYetStarted(mStartDate));
    } else
    {
      long daysToExpiration = getDaysToExpiration();
      if (isExpired())
      {
        anomalyList.add(new AnomalyCriticalExpired());
      } else if (daysToExpiration < 14)
      {
        anomalyList.add(new AnomalyWarningExpire(daysToExpiration));
      }
    }

    if (blacklist.contains(mOrderId))
    {
      anomalyList.add(new AnomalyCriticalBlacklisted());
    }
    return anomalyList;
  }

  public long getDaysToExpiration()
  {
    if (mEndDate == null)
    {
      return 0;
    }

    long now = mClock.getCurrentTime().getTimeInMillis();
    long end = mEndDate.getTimeInMillis();

    // Integer division truncates, so 13 days and 23 hours left gives 13.
    long res = (end - now) / (1000 * 60 * 60 * 24);

    // After expiry the difference is negative and is clamped to 0.
    return res < 0 ? 0 : res;
  }



  @Override
  public boolean isOlderThan(Calendar dateToCompare)
  {
    // Uses strictly before, so an equal end date does not count as older.
    return mEndDate.before(dateToCompare);
  }


  @Override
  public LicenseNotificationList compareWith(License license)
  {
    LicenseNotificationList result = new LicenseNotificationList();

    // Asks the other license about this license's end date; a LegacyPerpetualLicense always
    // answers false and so never triggers the warning.
    if (license.isOlderThan(mEndDate))
    {
      result.add(new WarningOlder());
    }

    return result;
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject info)
  {
    info.put("dateStart", mStartDate.getTimeInMillis());
    info.put("dateEnd", mEndDate.getTimeInMillis());
    // Also true before the start date, since the value is the negation of isDateValid.
    info.put("expired", !isDateValid());
  }

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject obj)
  {
    obj.put("dateStart", mStartDate.getTimeInMillis());
    obj.put("dateEnd", mEndDate.getTimeInMillis());
  }
}
