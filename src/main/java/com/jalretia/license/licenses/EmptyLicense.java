/*
 * Describes an unpaid license state: five modules are registered, ZxCore with unlimited users and
 * the other four with no users, and every identity field is blank or zero. Module lookups
 * lowercase the caller's name before reading the map, so they ignore case. Anomaly and comparison
 * calls return new empty lists, renewal returns this same object, and the write, delete and update
 * hooks do nothing. dumpLicenseInfoToJSON builds its fields from this class's own getters plus a
 * resource count taken from the CoreModule singleton.
 */
package com.jalretia.license.licenses;

import com.jalretia.core.CoreModule;
import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.Blacklist;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseModule;
import com.jalretia.license.LicenseWriter;
import com.jalretia.license.anomaly.LicenseAnomalyList;
import com.jalretia.license.quantity.LicensedUsers;
import com.jalretia.license.quantity.NoLicensedUsers;
import com.jalretia.license.quantity.UnlimitedLicensedUsers;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

public class EmptyLicense implements License {
  /**
   * Keys are lowercased names while each module keeps its original capitalization, so every lookup
   * must lowercase the caller's name first.
   */
  private final HashMap<String, LicenseModule> mModuleMap = new HashMap<String, LicenseModule>();

  public EmptyLicense() {
    // ZxCore is the only module built with unlimited users and a true final argument; the other
    // four get no users and false.
    mModuleMap.put("ZxCore".toLowerCase(), new LicenseModule("ZxCore", new UnlimitedLicensedUsers(), true));
    mModuleMap.put("ZxBackup".toLowerCase(), new LicenseModule("ZxBackup", new NoLicensedUsers(), false));
    mModuleMap.put("ZxPowerstore".toLowerCase(), new LicenseModule("ZxPowerstore", new NoLicensedUsers(), false));
    mModuleMap.put("ZxAdmin".toLowerCase(), new LicenseModule("ZxAdmin", new NoLicensedUsers(), false));
    mModuleMap.put("ZxMobile".toLowerCase(), new LicenseModule("ZxMobile", new NoLicensedUsers(), false));
  }

  @Override
  public LicenseModule getModule(String moduleName) {
    // A null name throws NullPointerException here; a mixed-case name like "ZXCORE" still finds
    // the ZxCore entry.
    LicenseModule module = mModuleMap.get(moduleName.toLowerCase());
    if (module == null) {
      // An unknown name gets a new, unregistered module with no users rather than null, so
      // getModule("Other") never returns null and does not add "Other" to the map.
      return new LicenseModule(moduleName, new NoLicensedUsers(), false);
    }

    return module;
  }

  @Override
  public Collection<LicenseModule> getModules() {
    // Returns the map's live values view, so a remove through it would change this license's
    // module map.
    return mModuleMap.values();
  }

  @Override
  public String getCompany() {
    // Identity fields return blanks rather than throwing, which lets dumpLicenseInfoToJSON call
    // them.
    return "";
  }

  @Override
  public String getReseller() {
    return "";
  }

  @Override
  public String getLicenseCustomer() {
    return "";
  }

  @Override
  public String getStoreEmail() {
    return "";
  }

  @Override
  public String getPaymentEmail() {
    return "";
  }

  @Override
  public long getOrderId() {
    return 0;
  }

  @Override
  public String getLicenseTypeName() {
    // This is the value dumpLicenseInfoToJSON writes under "type".
    return "None";
  }

  @Override
  public boolean isModuleLicensed(String moduleName) {
    LicenseModule module = mModuleMap.get(moduleName.toLowerCase());
    // Licensed only when a registered module has isFreeModule set; an unknown name returns false
    // instead of building a module the way getModule does.
    return (module != null) && (module.isFreeModule);
  }

  @Override
  public void postCheckUpdate(JSONObject checkUpdateAnswer) {

  }

  @Override
  public boolean isModulePresent(String moduleName) {
    // True only for the five registered names, in any case, while getModule answers for every
    // name.
    return mModuleMap.containsKey(moduleName.toLowerCase());
  }

  @Override
  public boolean isPaid() {
    return false;
  }

  @Override
  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber) {
    // A new empty list on each call, so no anomaly is ever reported and nothing added by a caller
    // carries over to the next call.
    return new LicenseAnomalyList();
  }

  @Override
  public boolean isOlderThan(Calendar date) {
    return false;
  }

  @Override
  public LicenseNotificationList compareWith(final License license) {
    return new LicenseNotificationList();
  }

  @Override
  public boolean areUsersLicensed(final int numberOfUsers) {
    // Rejects every count, zero included.
    return false;
  }

  @Override
  public LicensedUsers getLicensedUsers() {
    return new NoLicensedUsers();
  }

  @Override
  public String getLicenseText() {
    return "";
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject info) {
    // Writes only the expired flag, set to false.
    info.put("expired", false);
  }

  @Override
  public void dumpLicenseInfoToJSON(JSONObject json) {
    json.put("type", getLicenseTypeName());
    json.put("customer", getLicenseCustomer());
    // "reseller" is written as boolean false, not the empty string that getReseller returns.
    json.put("reseller", false);
    json.put("company", getCompany());
    json.put("order_id", getOrderId());
    json.put("accountCount", getAccountCount());
    // The one field not fixed by this class, fetched from the CoreModule singleton on each call.
    json.put("resourceCount", CoreModule.getInstance().countResourceAccount(false));
    // The text comes from NoLicensedUsers.toString, matching getLicensedUsers.
    json.put("licensedUsers", getLicensedUsers().toString());
    json.put("notYetValid", false);
    json.put("isWithinGraceInterval", isWithinGraceInterval());
  }

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject obj) {

  }

  @Override
  public void updateAccountCount() {

  }

  @Override
  public int getAccountCount() {
    return 0;
  }

  @Override
  public void postActivate(final LicenseManager licenseManager) {

  }

  @Override
  public License dailyRenewal(final LicenseManager manager) throws LicenseRenewError {
    // Returns this same instance and never throws the declared LicenseRenewError.
    return this;
  }

  @Override
  public void writeLicense(LicenseWriter writer) throws IOException {

  }

  @Override
  public void deleteLicense(LicenseWriter writer) throws UnableToDeleteFileError {

  }

  @Override
  public boolean isWithinGraceInterval() {
    // Always false, which dumpLicenseInfoToJSON writes under "isWithinGraceInterval".
    return false;
  }
}
