/*
 * Models an uploaded ISP license with a single start-to-end period and no renewal step. Paid
 * modules are licensed only while the current time lies strictly between start and end and the
 * account count fits the module quantity. getAnomalyList combines that same date check with module
 * undersize checks and the blacklist, and the dump methods report the dates and the validity flag.
 */
package com.jalretia.license.licenses;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.Blacklist;
import com.jalretia.license.LicenseDumper;
import com.jalretia.license.LicenseModule;
import com.jalretia.license.LicenseUtils;
import com.jalretia.license.RawLicense;
import com.jalretia.license.anomaly.AnomalyCriticalBlacklisted;
import com.jalretia.license.anomaly.AnomalyCriticalExpired;
import com.jalretia.license.anomaly.AnomalyWarningExpire;
import com.jalretia.license.anomaly.LicenseAnomalyList;
import com.jalretia.notifications.WarningOlder;
import com.jalretia.utils.GlobalAccountCount;

import java.util.Calendar;
import java.util.Collection;

import org.openzal.zal.lib.Clock;

public class LegacyISPLicense extends UploadedLicense
{
  private final Calendar mEndDate;

  public LegacyISPLicense(boolean isPaid
    , GlobalAccountCount globalAccountCount
    , long orderId
    , Calendar startDate
    , Calendar endDate
    , String company
    , String reseller
    , String customer
    , String storeEmail
    , String paymentEmail
    , Clock clock
    , Collection<LicenseModule> modules
    , String licenseText
    , RawLicense rawLicense
  )
  {
    super(isPaid, globalAccountCount
      , orderId
      , startDate
      , company
      , reseller
      , customer
      , storeEmail
      , paymentEmail
      , clock
      , modules
      , licenseText
      , rawLicense
    );
    // The end date is stored as the given Calendar rather than a clone, so changes the caller
    // makes to it afterwards move this license's end.
    mEndDate = endDate;
  }

  @Override
  public String getLicenseTypeName()
  {
    return "ISP";
  }

  @Override
  public boolean isModuleLicensed(String moduleName)
  {
    LicenseModule module = getModule(moduleName);
    // Free modules bypass both the date check and the user count.
    if(module.isFreeModule)
    {
      return true;
    }
    if(!isDateValid())
    {
      return false;
    }
    return module.quantity.areUsersLicensed(mGlobalAccountCount.get());
  }

  @Override
  public void postCheckUpdate(JSONObject checkUpdateAnswer)
  {

  }

  @Override
  public boolean isModulePresent(String moduleName)
  {
    LicenseModule module = getModule(moduleName);
    // Presence ignores dates: a module is present when its quantity accepts a single user. This is
    // a different test from the NoLicensedUsers check in ISPLicense.
    return module.quantity.areUsersLicensed(1);
  }

  public boolean isDateValid()
  {
    Calendar now = mClock.getCurrentTime();
    // Both bounds are exclusive, so the exact start and end instants are invalid. A license that
    // has not started is also invalid and is therefore reported as expired.
    return now.after(mStartDate) && now.before(mEndDate);
  }

  @Override
  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber)
  {
    LicenseAnomalyList anomalyList = new LicenseAnomalyList();
    for (final String module : new String[]{"ZxBackup", "ZxMobile", "ZxAdmin"})
    {
      LicenseModule licenseModule = this.getModule(module);
      LicenseUtils.addUndersizedAnomalyIfNecessary(anomalyList, licenseModule.quantity, globalAccountNumber);
    }

    final long daysToExpiration = this.getDaysToExpiration();
    // Both a license that has not started and one past its end get AnomalyCriticalExpired. The
    // warning appears only while the license is valid with fewer than 14 whole days left, for
    // example 13.
    if(!this.isDateValid())
    {
      anomalyList.add(new AnomalyCriticalExpired());
    }
    else if(daysToExpiration < 14L)
    {
      anomalyList.add(new AnomalyWarningExpire(daysToExpiration));
    }

    if(blacklist.contains(mOrderId))
    {
      anomalyList.add(new AnomalyCriticalBlacklisted());
    }

    return anomalyList;
  }

  @Override
  public boolean isOlderThan(Calendar date)
  {
    return mEndDate.before(date);
  }

  @Override
  public LicenseNotificationList compareWith(License license)
  {
    LicenseNotificationList result = new LicenseNotificationList();
    if(license.isOlderThan(mEndDate))
    {
      result.add(new WarningOlder());
    }
    return result;
  }

  public long getDaysToExpiration()
  {
    long now = mClock.getCurrentTime().getTimeInMillis();
    long end = mEndDate.getTimeInMillis();
    // Integer division truncates, so less than one full day left gives 0, the same value as an
    // expired license.
    long res = (end - now) / 86400000L;

    return (res < 0L) ? 0L : res;
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject info)
  {
    info.put("dateStart", mStartDate.getTimeInMillis());
    info.put("dateEnd", mEndDate.getTimeInMillis());
    info.put("expired", !isDateValid());
    // This class writes false for ispLegacy, while ISPLicense writes true.
    info.put("ispLegacy", false);
  }

  @Override
  public void dumpLicenseInfoToJSON(JSONObject info)
  {
    LicenseDumper licenseDumper = new LicenseDumper.UploadedLicenseDumper(this);
    licenseDumper.dumpToJSON(info);
  }

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject obj)
  {
    obj.put("dateStart", mStartDate.getTimeInMillis());
    obj.put("dateEnd", mEndDate.getTimeInMillis());
  }
}
