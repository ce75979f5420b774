/*
 * Models a time-limited trial license that returns empty strings and a zero order id for its
 * customer and order data. Six modules are built once in the constructor, two of them marked free,
 * and any other module name gets an unmarked module on the fly. Licensing of non-free modules,
 * expiry, days remaining and the reported anomalies all derive from getEndDate. getEndDate
 * recomputes the start plus TRIAL_DURATION days on each call and is compared against the injected
 * Clock. Subclasses can move the end date by overriding getEndDate. Account counts are delegated
 * to the GlobalAccountCount.
 */
package com.jalretia.license.licenses;

import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.Blacklist;
import com.jalretia.license.LicenseDumper;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseModule;
import com.jalretia.license.LicenseUtils;
import com.jalretia.license.LicenseWriter;
import com.jalretia.license.anomaly.AnomalyCriticalExpired;
import com.jalretia.license.anomaly.AnomalyWarningExpire;
import com.jalretia.license.anomaly.LicenseAnomalyList;
import com.jalretia.license.quantity.LicensedUsers;
import com.jalretia.license.quantity.NoLicensedUsers;
import com.jalretia.license.quantity.UnlimitedLicensedUsers;
import com.jalretia.notifications.WarningOlder;
import com.jalretia.utils.GlobalAccountCount;

import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class TrialLicense implements License
{
  /**
   * 86,400,000 ms; the product is computed in int arithmetic and fits, since it stays below 2^31.
   */
  private final static long    MILLIS_IN_DAY = 1000 * 60 * 60 * 24;
  public final static int      TRIAL_DURATION = 30;

  /**
   * One unlimited quantity is shared by the four non-free modules, by every unknown module name
   * and by the license-wide user checks.
   */
  private final static LicensedUsers QUANTITY = new UnlimitedLicensedUsers();
  private final Map<String, LicenseModule> mModuleMap;
  private final Calendar mDateStart;
  private final Clock    mClock;

  private final GlobalAccountCount mGlobalAccountCount;

  public TrialLicense(
    GlobalAccountCount globalAccountCount,
    Calendar dateStart
  )
  {
    // Uses the real system clock; the three-argument form takes any Clock instead.
    this(globalAccountCount, dateStart, ActualClock.sInstance);
  }

  public TrialLicense(
      GlobalAccountCount globalAccountCount,
      Calendar dateStart,
      Clock clock
  )
  {
    mGlobalAccountCount = globalAccountCount;
    mDateStart = dateStart;
    mClock = clock;

    mModuleMap = new HashMap<String, LicenseModule>(6);

    mModuleMap.put("ZxBackup", new LicenseModule("ZxBackup", QUANTITY, false));
    mModuleMap.put("ZxPowerstore", new LicenseModule("ZxPowerstore", QUANTITY, false));
    mModuleMap.put("ZxAdmin", new LicenseModule("ZxAdmin", QUANTITY, false));
    mModuleMap.put("ZxMobile", new LicenseModule("ZxMobile", QUANTITY, false));


    mModuleMap.put("ZxChat", new LicenseModule("ZxChat", new UnlimitedLicensedUsers(), true));
    mModuleMap.put("ZxCore", new LicenseModule("ZxCore", new UnlimitedLicensedUsers(), true));
  }

  @Override
  public LicenseModule getModule(String moduleName)
  {
    // Lookup is case-sensitive; an unknown name yields a fresh non-free module with the unlimited
    // quantity, so isModuleLicensed treats it like the four non-free modules during the trial
    // window.
    if(mModuleMap.containsKey(moduleName))
      return mModuleMap.get(moduleName);
    else
      return new LicenseModule(moduleName, QUANTITY, false);
  }

  @Override
  public Collection<LicenseModule> getModules()
  {
    return mModuleMap.values();
  }

  @Override
  public String getCompany()
  {
    return "";
  }

  @Override
  public String getReseller()
  {
    return "";
  }

  @Override
  public String getLicenseCustomer()
  {
    return "";
  }

  @Override
  public String getStoreEmail()
  {
    return "";
  }

  @Override
  public String getPaymentEmail()
  {
    return "";
  }

  @Override
  public long getOrderId()
  {
    return 0L;
  }

  @Override
  public String getLicenseTypeName()
  {
    return "Trial";
  }

  @Override
  public boolean isModuleLicensed(String moduleName)
  {
      LicenseModule module = getModule(moduleName);

      // Free modules stay licensed even after the trial ends.
      if (module.isFreeModule) {
          return true;
      }

      Calendar now = mClock.getCurrentTime();

      // Both bounds are inclusive: a now equal to the start or the end instant still counts as
      // licensed, matching isExpired, which only trips strictly after the end.
      return (now.compareTo(getEndDate()) <= 0 && now.compareTo(getStartDate()) >= 0);
  }

  @Override
  public void postCheckUpdate(JSONObject checkUpdateAnswer) {

  }

  @Override
  public boolean isModulePresent(String moduleName) {
    LicenseModule module = getModule(moduleName);
    return (!(module.quantity instanceof NoLicensedUsers));
  }

  @Override
  public boolean isPaid()
  {
    return false;
  }

  public Calendar getStartDate()
  {
    return mDateStart;
  }

  @Override
  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber)
  {
    LicenseAnomalyList anomalyList = new LicenseAnomalyList();
    // Only these three modules are checked for an undersized quantity against the global account
    // number.
    String[] modules = new String[]{"ZxBackup", "ZxMobile", "ZxAdmin"};
    for (String module : modules)
    {
      LicenseModule licenseModule = getModule(module);
      LicenseUtils.addUndersizedAnomalyIfNecessary(anomalyList, licenseModule.quantity, globalAccountNumber);
    }

    long daysToExpiration = getDaysToExpiration();
    // Expiry takes precedence; otherwise a warning fires when fewer than 14 whole days remain,
    // e.g. 13.9 days left truncates to 13 and warns, while 14.2 truncates to 14 and does not.
    if (isExpired()) {
      anomalyList.add(new AnomalyCriticalExpired());
    } else if (daysToExpiration < 14) {
      anomalyList.add(new AnomalyWarningExpire(daysToExpiration));
    }

    return anomalyList;
  }

  @Override
  public boolean isOlderThan(Calendar date)
  {
    final Calendar endDate = getEndDate();
    return endDate.before(date);
  }

  @Override
  public LicenseNotificationList compareWith(License license)
  {
    final LicenseNotificationList result = new LicenseNotificationList();
    // A warning is added when the other license ends strictly before this trial's end date.
    if (license.isOlderThan(getEndDate())) {
      result.add(new WarningOlder());
    }
    return result;
  }

  @Override
  public boolean areUsersLicensed(int numberOfUsers)
  {
    return QUANTITY.areUsersLicensed(numberOfUsers);
  }

  @Override
  public String getLicenseText()
  {
    return "";
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject info)
  {
    // Both dates are written as epoch milliseconds; dateEnd goes through getEndDate, so a
    // subclass's end date is the one dumped.
    info.put("dateStart", mDateStart.getTimeInMillis());
    info.put("dateEnd", getEndDate().getTimeInMillis());
    info.put("expired", this.isExpired());
  }

  @Override
  public void dumpLicenseInfoToJSON(JSONObject info)
  {
    LicenseDumper licenseDumper = new LicenseDumper.TrialLicenseDumper(this);
    licenseDumper.dumpToJSON(info);
  }

  @Override
  public void updateAccountCount()
  {
    mGlobalAccountCount.update();
  }

  @Override
  public int getAccountCount()
  {
    return mGlobalAccountCount.get();
  }

  @Override
  public void postActivate(LicenseManager licenseManager)
  {

  }

  public boolean isExpired()
  {
    Calendar now = mClock.getCurrentTime();
    Calendar endDate = getEndDate();
    boolean res = now.after(endDate);
    return res;
  }

  public long getDaysToExpiration()
  {
    long now = mClock.getCurrentTime().getTimeInMillis();
    long end = getEndDate().getTimeInMillis();
    // Integer division truncates: 2.5 days left, 216,000,000 ms, gives 2; a past end gives a
    // negative value that is clamped to 0, so a 0 alone cannot tell an expired trial from its last
    // partial day, which is why isExpired is checked separately.
    long res = (end - now) / MILLIS_IN_DAY;
    return (res < 0) ? 0 : res;
  }

  protected Calendar getEndDate()
  {
    // A new calendar is built on each call from the start millis, so callers can modify the result
    // without touching mDateStart; adding days to DAY_OF_YEAR carries into the following months
    // and years as needed.
    Calendar endDate = new GregorianCalendar();
    endDate.setTimeInMillis(getStartDate().getTimeInMillis());
    endDate.add(Calendar.DAY_OF_YEAR, TRIAL_DURATION);
    return endDate;
  }

  @Override
  public LicensedUsers getLicensedUsers()
  {
    return QUANTITY;
  }

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject obj) {
    obj.put("dateStart", mDateStart.getTimeInMillis());
    obj.put("dateEnd", getEndDate().getTime());
  }

  @Override
  public License dailyRenewal(LicenseManager licenseManager)
  {
    return this;
  }

  @Override
  public void writeLicense(LicenseWriter writer)
  {
    // Writing and deleting are no-ops for a trial; the writer is not touched.
    return;
  }

  @Override
  public void deleteLicense(LicenseWriter writer)
      throws UnableToDeleteFileError
  {
    return;
  }

  @Override
  public boolean isWithinGraceInterval()
  {
    // Checks the current global account count against the shared unlimited quantity.
    return getLicensedUsers().isWithinGraceInterval(mGlobalAccountCount.get());
  }
}
