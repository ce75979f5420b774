/*
 * A built-in free license with a fixed module table and no customer data. Only ZxBackup and ZxCore
 * get unlimited users. Every other listed module, and any unknown name, gets a NoLicensedUsers
 * quantity. isModuleLicensed asks whether a single user would be licensed, so it ignores the real
 * account count. Account counting delegates to the shared GlobalAccountCount, and JSON output goes
 * through LicenseDumper.MigLicenseDumper. Order id, age, comparison and user-quantity queries
 * throw UnsupportedOperationException, while the persistence and renewal hooks do nothing.
 */
package com.jalretia.license.licenses;

import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.Blacklist;
import com.jalretia.license.LicenseDumper;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseModule;
import com.jalretia.license.LicenseWriter;
import com.jalretia.license.anomaly.LicenseAnomalyList;
import com.jalretia.license.quantity.LicensedUsers;
import com.jalretia.license.quantity.NoLicensedUsers;
import com.jalretia.license.quantity.UnlimitedLicensedUsers;
import com.jalretia.utils.GlobalAccountCount;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MigLicense implements License
{
  /**
   * Keyed by module name; filled once in the constructor and not changed afterwards.
   */
  private final Map<String, LicenseModule> mModuleMap;
  final private GlobalAccountCount mGlobalAccountCount;

  public MigLicense(GlobalAccountCount globalAccountCount)
  {
    mModuleMap = new HashMap<String, LicenseModule>();
    // Field initializers run before the constructor body, so the quantity fields declared further
    // down are already set here.
    mModuleMap.put("ZxBackup", new LicenseModule("ZxBackup", mUnlimitedLicensedUsers, false));
    mModuleMap.put("ZxPowerstore", new LicenseModule("ZxPowerstore", mNoLicensedUsers, false));
    mModuleMap.put("ZxAdmin", new LicenseModule("ZxAdmin", mNoLicensedUsers, false));
    mModuleMap.put("ZxMobile", new LicenseModule("ZxMobile", mNoLicensedUsers, false));
    // The third constructor argument is true only for ZxChat and ZxCore.
    mModuleMap.put("ZxChat", new LicenseModule("ZxChat", mNoLicensedUsers, true));
    mModuleMap.put("ZxCore", new LicenseModule("ZxCore", mUnlimitedLicensedUsers, true));


    mGlobalAccountCount = globalAccountCount;
  }


  private final UnlimitedLicensedUsers mUnlimitedLicensedUsers = new UnlimitedLicensedUsers();
  private final NoLicensedUsers mNoLicensedUsers = new NoLicensedUsers();

  @Override
  public LicenseModule getModule(String moduleName)
  {
    if (mModuleMap.containsKey(moduleName))
    {
      return mModuleMap.get(moduleName);
    }

    // An unknown name gets a fresh module with no licensed users rather than null, so callers can
    // read its quantity directly.
    return new LicenseModule(moduleName, mNoLicensedUsers, false);
  }

  @Override
  public Collection<LicenseModule> getModules()
  {
    // Returns the map's live values view, not a copy.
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
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseTypeName()
  {
    return "ZxMig";
  }

  @Override
  public boolean isModuleLicensed(String moduleName)
  {
    LicenseModule module = getModule(moduleName);
    // Checking with a count of one makes the answer depend only on the module's quantity type, not
    // on how many accounts exist.
    return module.quantity.areUsersLicensed(1);
  }


  @Override
  public void postCheckUpdate(JSONObject checkUpdateAnswer)
  {
  }


  @Override
  public boolean isModulePresent(String moduleName)
  {
    // A fixed answer independent of the module table; it names the same two modules that get
    // unlimited users.
    return ((moduleName.equals("ZxCore")) || (moduleName.equals("ZxBackup")));
  }

  @Override
  public boolean isPaid()
  {
    return false;
  }

  @Override
  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber)
  {
    return new LicenseAnomalyList();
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
  public LicensedUsers getLicensedUsers()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseText()
  {
    return "";
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject info)
  {
  }

  @Override
  public void dumpLicenseInfoToJSON(JSONObject info)
  {
    // A new dumper is built around this instance on each call.
    LicenseDumper licenseDumper = new LicenseDumper.MigLicenseDumper(this);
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

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject obj)
  {

  }

  @Override
  public License dailyRenewal(LicenseManager licenseManager)
  {
    // There is nothing to renew, so the same instance stays active.
    return this;
  }

  @Override
  public void writeLicense(LicenseWriter licenseWriter)
  {
  }

  @Override
  public void deleteLicense(LicenseWriter licenseWriter) throws UnableToDeleteFileError
  {
  }

  @Override
  public boolean isWithinGraceInterval()
  {
    return false;
  }
}
