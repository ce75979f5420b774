/*
 * Declares the contract each license variant in this package fulfils. It covers module lookup and
 * licensing checks, descriptive customer and order fields, anomaly and notification reporting,
 * JSON dumping and account counting. It also defines lifecycle hooks for activation, daily
 * renewal, and writing and deletion through a LicenseWriter, and LicenseRenewError carries
 * failures out of daily renewal.
 */
package com.jalretia.license.licenses;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.Blacklist;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseModule;
import com.jalretia.license.LicenseWriter;
import com.jalretia.license.anomaly.LicenseAnomalyList;
import com.jalretia.license.quantity.LicensedUsers;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;

public interface License
{

  public LicenseModule getModule(String moduleName);

  public Collection<LicenseModule> getModules();

  public String getCompany();

  public String getReseller();

  public String getLicenseCustomer();

  public String getStoreEmail();

  public String getPaymentEmail();

  public long getOrderId();

  public String getLicenseTypeName();

  public boolean isModuleLicensed(String moduleName);

  @Deprecated
  public void postCheckUpdate(JSONObject checkUpdateAnswer);

  public boolean isModulePresent(String moduleName);

  public boolean isPaid();

  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber);

  /**
   * compareWith relies on this: PurchasedLicense asks the other license whether it is older than
   * its own end date.
   */
  public boolean isOlderThan(Calendar dateToCompare);

  public LicenseNotificationList compareWith(License otherLicense);

  public boolean areUsersLicensed(int usersCount);

  public LicensedUsers getLicensedUsers();

  public String getLicenseText();

  public void dumpSpecificLicenseInfoToJSON(JSONObject info);

  public void dumpLicenseInfoToJSON(JSONObject info);

  public void dumpDatesToCheckUpdateJSON(JSONObject obj);

  public void updateAccountCount();

  public int getAccountCount();

  public void postActivate(LicenseManager licenseManager);

  /**
   * Returns the license to keep using after renewal; MigLicense and NullLicense return themselves
   * unchanged.
   */
  public License dailyRenewal(LicenseManager licenseManager) throws LicenseRenewError;

  public void writeLicense(LicenseWriter writer) throws IOException;

  public void deleteLicense(LicenseWriter licenseWriter) throws UnableToDeleteFileError;

  public boolean isWithinGraceInterval();

  /**
   * Raised by dailyRenewal, either with a specific error code or as a wrapper around another
   * throwable under LICENSE_RENEW_ERROR.
   */
  public static class LicenseRenewError extends ZxError
  {

    public LicenseRenewError(ErrorCode errorCode)
    {
      super(errorCode);
    }

    public LicenseRenewError(Throwable throwable)
    {
      super(ErrorCode.LICENSE_RENEW_ERROR);
      // Keeps the wrapped throwable as the cause, so its stack trace survives the conversion to a
      // ZxError.
      this.initCause(throwable);
    }

  }

}
