/*
 * Models an ISP license that has two time windows: the license period from start to end date, and
 * a renewal window that must be refreshed by a remote check through ISPLicenseRenewer. Paid
 * modules are licensed only while both windows are current and the account count fits the module
 * quantity. Renewing never changes an instance's dates; renew builds a new ISPLicense with the
 * same license data and a new window, and the caller activates it through LicenseManager. The
 * remote renewal methods record the last failure in mLastRenewException, and getAnomalyList reads
 * it to choose between refused, communication-failed and plain renewal anomalies.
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
import com.jalretia.license.RawLicense;
import com.jalretia.license.RawRenewLicense;
import com.jalretia.license.anomaly.AnomalyCriticalBlacklisted;
import com.jalretia.license.anomaly.AnomalyCriticalExpired;
import com.jalretia.license.anomaly.AnomalyCriticalRenew;
import com.jalretia.license.anomaly.AnomalyCriticalRenewRefused;
import com.jalretia.license.anomaly.AnomalyWarningExpire;
import com.jalretia.license.anomaly.AnomalyWarningRenew;
import com.jalretia.license.anomaly.AnomalyWarningRenewCommunicationFailed;
import com.jalretia.license.anomaly.AnomalyWarningRenewRefused;
import com.jalretia.license.anomaly.LicenseAnomalyList;
import com.jalretia.license.quantity.NoLicensedUsers;
import com.jalretia.notifications.WarningOlder;
import com.jalretia.utils.GlobalAccountCount;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Clock;

public class ISPLicense extends UploadedLicense
{
  /**
   * Days after the renewal window starts during which renewal warnings are suppressed; it is
   * compared in milliseconds at 86400000 ms per day.
   */
  private static final long SILENT_DAYS = 3L;
  private Calendar          mRenewEndDate;
  private Calendar          mRenewStartDate;
  private Calendar          mEndDate;
  private ISPLicenseRenewer mRenewer;
  private String            mSignature;
  private boolean           mTemporaryRenew;
  private RawRenewLicense   mRenewRawLicense;
  /**
   * Set when temporaryRenewal or remoteRenewal fails and cleared when either succeeds; null means
   * no failure is recorded on this instance. A renewal returns a new instance, so the new instance
   * starts with null here.
   */
  @Nullable
  private LicenseRenewError mLastRenewException;

  public ISPLicense(boolean isPaid
    , GlobalAccountCount globalAccountCount
    , ISPLicenseRenewer renewer
    , long orderId
    , Calendar startDate
    , Calendar endDate
    , Calendar renewStartDate
    , Calendar renewEndDate
    , boolean temporaryRenew
    , String company
    , String reseller
    , String customer
    , String storeEmail
    , String paymentEmail
    , Clock clock
    , Collection<LicenseModule> modules
    , String licenseText
    , String signature
    , @NotNull RawLicense rawLicense
    , @NotNull RawRenewLicense renewRawLicense
  )
  {
    super(isPaid
      , globalAccountCount
      , orderId
      , startDate, company
      , reseller
      , customer
      , storeEmail
      , paymentEmail
      , clock
      , modules
      , licenseText
      , rawLicense
    );
    mTemporaryRenew = temporaryRenew;
    mRenewRawLicense = renewRawLicense;
    // The date arguments are cloned, so later changes to the caller's Calendar objects do not move
    // this license's windows.
    mEndDate = (Calendar)endDate.clone();
    mRenewEndDate = (Calendar)renewEndDate.clone();
    mRenewStartDate = (Calendar)renewStartDate.clone();
    mRenewer = renewer;
    mSignature = signature;
  }

  /**
   * @return true if the last renewal started no more than SILENT_DAYS days ago
   */
  public boolean withinSilentWarningInterval()
  {
    // Example: a renew start exactly 3 days ago gives delta 259200000, which is not greater than
    // the limit, so the result is true. A renew start in the future gives a negative delta and is
    // also true.
    long delta = mClock.getCurrentTime().getTimeInMillis() - mRenewStartDate.getTimeInMillis();
    return delta <= (SILENT_DAYS * 86400000L);
  }

  public long getDaysToRenewExpiration()
  {
    long now = mClock.getCurrentTime().getTimeInMillis();
    long end = mRenewEndDate.getTimeInMillis();
    // Integer division truncates, so 1.9 days left gives 1. Less than a full day left gives 0, the
    // same value as an already expired window, because negatives are clamped.
    long res = (end - now) / 86400000L;

    return (res > 0L) ? res : 0L;
  }

  public long getDaysSinceRenewExpiration()
  {
    long now = mClock.getCurrentTime().getTimeInMillis();
    long end = mRenewEndDate.getTimeInMillis();
    // This mirrors the days-to-expiration count: whole days past the renew end, so it is 0 while
    // the window is valid and during the first day after it closes.
    long res = (now - end) / 86400000L;

    return (res > 0L) ? res : 0L;
  }

  public long getTimeToRenewExpiration()
  {
    long now = mClock.getCurrentTime().getTimeInMillis();
    long end = mRenewEndDate.getTimeInMillis();
    // The same remaining time as a raw millisecond count, clamped to 0 once the window has closed.
    long res = (end - now);

    return (res > 0L) ? res : 0L;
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
    // Free modules bypass both date checks and the user count.
    if (module.isFreeModule)
    {
      return true;
    }
    // A paid module needs both a current license period and a current renewal window; when either
    // has lapsed, enough quota is still not enough.
    if (this.isLicenseDateValid() && this.isRenewDateValid())
    {
      return module.quantity.areUsersLicensed(mGlobalAccountCount.get());
    }
    else
    {
      return false;
    }
  }

  public boolean isTemporaryRenew()
  {
    return mTemporaryRenew;
  }

  @Override
  public void postCheckUpdate(JSONObject checkUpdateAnswer)
  {
  }

  @Override
  public boolean isModulePresent(String moduleName)
  {
    LicenseModule module = getModule(moduleName);
    // Presence ignores dates: a module is present unless its quantity is of the NoLicensedUsers
    // kind.
    return !(module.quantity instanceof NoLicensedUsers);
  }

  /**
   * @return true if the renewal did not expire
   */
  private boolean isRenewDateValid()
  {
    long now = mClock.getCurrentTime().getTimeInMillis();
    long end = mRenewEndDate.getTimeInMillis();

    // The comparison is strict, so at the exact renew end millisecond the renewal is already
    // invalid.
    return now < end;
  }

  /**
   * @return true if the license did not expire
   */
  private boolean isLicenseDateValid()
  {
    return isStarted() && !isExpired();
  }

  public boolean isExpired()
  {
    Calendar now = mClock.getCurrentTime();
    // after is strict, so at the exact end instant the license is not yet expired. This differs
    // from isRenewDateValid, which treats equality as invalid.
    return (now.after(mEndDate));
  }

  public ISPLicense renew(
    @NotNull Calendar newRenewStartDate,
    @NotNull Calendar newRenewEndDate,
    boolean temporaryRenew,
    @NotNull RawRenewLicense rawRenewLicense
    )
  {
    // All license fields are copied from this instance, and only the renewal window, the temporary
    // flag and the raw renew data are replaced. This instance is left unchanged.
    ISPLicense renewedLicense = new ISPLicense(
      this.isPaid(),
      mGlobalAccountCount,
      mRenewer,
      mOrderId,
      mStartDate,
      mEndDate,
      newRenewStartDate,
      newRenewEndDate,
      temporaryRenew,
      mCompany,
      mReseller,
      mCustomer,
      mStoreEmail,
      mPaymentEmail,
      mClock,
      mModules.values(),
      mLicenseText,
      mSignature,
      mRawLicense,
      rawRenewLicense
    );
    return renewedLicense;
  }

  @Override
  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber)
  {
    LicenseAnomalyList anomalyList = new LicenseAnomalyList();
    // The undersize checks for these three modules run whatever the dates, before any date-based
    // anomaly is added.
    for (final String module : new String[]{"ZxBackup",
                                            "ZxMobile",
                                            "ZxAdmin"})
    {
      LicenseModule licenseModule = this.getModule(module);
      LicenseUtils.addUndersizedAnomalyIfNecessary(anomalyList,
                                                   licenseModule.quantity,
                                                   globalAccountNumber);
    }

    // A license that has not started gets only the not-started anomaly; the expiry and renewal
    // checks are skipped.
    if (!this.isStarted())
    {
      anomalyList.add(new AnomalyNotYetStarted(mStartDate));
    }
    else
    {
      final long daysToExpiration = this.getDaysToExpiration();
      if (this.isExpired())
      {
        anomalyList.add(new AnomalyCriticalExpired());
      }
      else
      {
        // For example, 13 whole days left adds the warning and 14 does not. Renewal anomalies can
        // still be added after it.
        if (daysToExpiration < 14L)
        {
          anomalyList.add(new AnomalyWarningExpire(daysToExpiration));
        }
        // A closed renewal window is critical. Only a recorded validation refusal gives the
        // refused variant; a communication failure, any other failure or no failure gives the
        // plain critical renewal anomaly.
        if (!this.isRenewDateValid())
        {
          if(lastRenewExceptionIsValidationFailed())
          {
            anomalyList.add(new AnomalyCriticalRenewRefused(mLastRenewException, this.getDaysSinceRenewExpiration()));
          }
          else
          {
            anomalyList.add(new AnomalyCriticalRenew(this.getDaysSinceRenewExpiration()));
          }
        }
        else if (!this.isTemporaryRenew() && !this.withinSilentWarningInterval())
        {
          if (lastRenewExceptionIsValidationFailed())
          {
            anomalyList.add(new AnomalyWarningRenewRefused(mLastRenewException, this.getDaysToRenewExpiration()));
          }
          else if (lastRenewExceptionCommunicationFailed())
          {
            anomalyList.add(new AnomalyWarningRenewCommunicationFailed(mLastRenewException, this.getDaysToRenewExpiration()));
          }
          else
          {
            anomalyList.add(new AnomalyWarningRenew(this.getDaysToRenewExpiration()));
          }
        }
      }
    }

    // The blacklist check runs in every branch, including not-started and expired licenses.
    if (blacklist.contains(mOrderId))
    {
      anomalyList.add(new AnomalyCriticalBlacklisted());
    }

    return anomalyList;
  }

  public boolean lastRenewExceptionIsValidationFailed()
  {
    // instanceof is false for null, so this and the next check both return false when no failure
    // is recorded.
    return (mLastRenewException instanceof ISPLicenseRenewer.ISPValidationFailed);
  }

  public boolean lastRenewExceptionCommunicationFailed()
  {
    return (mLastRenewException instanceof ISPLicenseRenewer.ISPRenewalCommunicationFailed);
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
    // The other license decides whether its end date falls before this license's end date; if it
    // does, an older-license warning is returned.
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
    long res = (end - now) / 86400000L;

    // The same whole-day truncation and clamping as the renewal day count, applied to the license
    // end date.
    return (res < 0L) ? 0L : res;
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject info)
  {
    // The renew start date is reported as the time of the last validation.
    info.put("lastLicenseValidation", mRenewStartDate.getTimeInMillis());
    info.put("dateStart", mStartDate.getTimeInMillis());
    info.put("dateEnd", mEndDate.getTimeInMillis());
    // isLicenseDateValid also requires the license to have started, so a license that has not
    // started is reported as expired here.
    info.put("expired", !isLicenseDateValid());
    info.put("renewDaysLeft", getDaysToRenewExpiration());
    info.put("renewTimeLeft", getTimeToRenewExpiration());
    info.put("withinSilentWarningInterval", withinSilentWarningInterval());
    // This class writes true for ispLegacy, while LegacyISPLicense writes false.
    info.put("ispLegacy", true);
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

  @Override
  public void postActivate(LicenseManager licenseManager)
  {
    // An immediate remote renewal is attempted only when this license holds a temporary renewal.
    if(isTemporaryRenew())
    {
      License license;
      try
      {
        license = remoteRenewal(licenseManager);
      }
      catch (Throwable ex)
      {
        // On any failure, a renewal window that starts and ends yesterday is built, so the
        // activated license fails isRenewDateValid and shows a critical renewal anomaly.
        license = renew(
          mClock.getDaysFromNow(-1),
          mClock.getDaysFromNow(-1),
          true,
          new RawRenewLicense()
        );
      }
      // Whichever license results, the remote one or the fallback, is activated.
      licenseManager.activateNewLicense(license);
    }
  }

  @Override
  public License dailyRenewal(LicenseManager licenseManager) throws LicenseRenewError
  {
    return remoteRenewal(licenseManager);
  }

  public ISPLicense temporaryRenewal(LicenseManager licenseManager) throws LicenseRenewError, ZimbraException
  {
    try
    {
      // Passing true marks the request as a pre-upload check. A ZimbraException passes through
      // here without being recorded, unlike in remoteRenewal.
      ISPLicense license = mRenewer.renewLicense(this, licenseManager, true);
      mLastRenewException = null;
      return license;
    }
    catch (LicenseRenewError ex)
    {
      mLastRenewException = ex;
      throw ex;
    }
  }

  private License remoteRenewal(LicenseManager licenseManager) throws LicenseRenewError
  {
    try
    {
      ISPLicense license = mRenewer.renewLicense(this, licenseManager, false);
      mLastRenewException = null;
      return license;
    }
    catch (ZimbraException ex)
    {
      // A ZimbraException can come from the account counting that runs before the request. It is
      // wrapped so that callers see only LicenseRenewError. The wrapped error is neither subclass,
      // so getAnomalyList treats it like no recorded reason.
      LicenseRenewError newEx = new LicenseRenewError(ex);
      newEx.initCause(ex);
      mLastRenewException = newEx;
      throw newEx;
    }
    catch (LicenseRenewError ex)
    {
      mLastRenewException = ex;
      throw ex;
    }
  }

  public String getSignature()
  {
    return mSignature;
  }

  @Override
  public void writeLicense(LicenseWriter writer) throws IOException
  {
    // Both the license and the renew data are stored, but deleteLicense asks the writer to remove
    // only the license file.
    writer.storeLicenseFile(mRawLicense);
    writer.storeRenewLicense(mRenewRawLicense);
  }

  @Override
  public void deleteLicense(LicenseWriter writer) throws UnableToDeleteFileError
  {
    try
    {
      // A false return and an IOException both become UnableToDeleteFileError naming the file
      // path, with the IOException kept as the cause.
      if(!writer.deleteLicenseFile())
      {
        throw new UnableToDeleteFileError(writer.getLicenseFilePath());
      }
    }
    catch(IOException e)
    {
      UnableToDeleteFileError err = new UnableToDeleteFileError(writer.getLicenseFilePath());
      err.initCause(e);
      throw err;
    }
  }
}
