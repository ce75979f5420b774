/*
 * Implements License so that most queries fail fast with UnsupportedOperationException. The
 * exceptions are dumpDatesToCheckUpdateJSON, dumpLicenseInfoToJSON, dailyRenewal, writeLicense and
 * deleteLicense, which complete without effect. Daily renewal, writing, deletion and the general
 * info dumps can therefore run on it without errors, but any request for modules, fields or a
 * licensing decision throws.
 */
package com.jalretia.license.licenses;

import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.Blacklist;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseModule;
import com.jalretia.license.LicenseWriter;
import com.jalretia.license.anomaly.LicenseAnomalyList;
import com.jalretia.license.quantity.LicensedUsers;

import java.util.Calendar;
import java.util.Collection;

public class NullLicense implements License
{

  @Override
  public LicenseModule getModule(String moduleName)
  {
    // Throws instead of returning an empty module, so any module lookup on this license fails
    // immediately.
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<LicenseModule> getModules()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getCompany()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getReseller()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseCustomer()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getStoreEmail()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getPaymentEmail()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getOrderId()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseTypeName()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isModuleLicensed(String moduleName)
  {
    // Throws rather than answering false, so a licensing check on this object surfaces as an
    // exception, not a denial.
    throw new UnsupportedOperationException();
  }

  @Override
  public void postCheckUpdate(JSONObject checkUpdateAnswer)
  {
    // Unlike the empty postCheckUpdate of the other license classes, this one throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isModulePresent(String moduleName)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isPaid()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isOlderThan(Calendar date)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicenseNotificationList compareWith(License otherLicense)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean areUsersLicensed(int usersCount)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseText()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject info)
  {
    // Throws, whereas dumpLicenseInfoToJSON below returns without writing anything.
    throw new UnsupportedOperationException();
  }

  @Override
  public void updateAccountCount()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getAccountCount()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void postActivate(LicenseManager licenseManager)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicensedUsers getLicensedUsers()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Leaves obj untouched, so a check-update payload built from this license carries no dates.
   */
  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject obj)
  {

  }

  /**
   * Writes nothing into info.
   */
  @Override
  public void dumpLicenseInfoToJSON(JSONObject info)
  {

  }

  @Override
  public License dailyRenewal(LicenseManager licenseManager)
  {
    // Renewal keeps this same instance and raises no error.
    return  this;
  }

  /**
   * Nothing is persisted here and nothing is removed in deleteLicense, so writer calls have no
   * effect.
   */
  @Override
  public void writeLicense(LicenseWriter licenseWriter)
  {

  }

  @Override
  public void deleteLicense(LicenseWriter writer)
    throws UnableToDeleteFileError
  {

  }

  /**
   * Throws, so a grace-interval check cannot be answered for this license.
   */
  @Override
  public boolean isWithinGraceInterval()
  {
    throw new UnsupportedOperationException();
  }

}
