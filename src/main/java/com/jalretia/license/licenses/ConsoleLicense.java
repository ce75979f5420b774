/*
 * Supplies a license that reports every module as licensed with unlimited users. It answers only
 * getModule, getModules, isModuleLicensed, getLicensedUsers, dailyRenewal and the postActivate,
 * write, delete, dumpLicenseInfoToJSON and dumpDatesToCheckUpdateJSON hooks, which return fixed
 * values or do nothing. Every other method throws UnsupportedOperationException, so code holding
 * this License cannot ask it for company, order, anomaly, comparison or account data.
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
import com.jalretia.license.quantity.UnlimitedLicensedUsers;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

public class ConsoleLicense implements License {
  @Override
  public LicenseModule getModule(String moduleName) {
    // Builds a new module for any name, known or not, with unlimited users; nothing is cached, so
    // each call returns a different object.
    return new LicenseModule(moduleName, new UnlimitedLicensedUsers(), false);
  }

  @Override
  public Collection<LicenseModule> getModules() {
    // Empty even though getModule accepts every name, so callers that enumerate modules see none.
    return Collections.emptyList();
  }

  @Override
  public String getCompany() {
    // Identity and order queries throw instead of returning blanks the way EmptyLicense does.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getReseller() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseCustomer() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getStoreEmail() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getPaymentEmail() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getOrderId() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseTypeName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isModuleLicensed(String moduleName) {
    // Grants every name without consulting getModule.
    return true;
  }

  @Override
  public void postCheckUpdate(JSONObject checkUpdateAnswer) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isModulePresent(String moduleName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isPaid() {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber) {
    // Anomaly detection throws instead of returning an empty list.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isOlderThan(Calendar date) {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicenseNotificationList compareWith(final License license) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean areUsersLicensed(final int numberOfUsers) {
    // Throws even though getLicensedUsers reports unlimited users.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseText() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject info) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void updateAccountCount() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getAccountCount() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void postActivate(final LicenseManager licenseManager) {

  }

  @Override
  public LicensedUsers getLicensedUsers() {
    // A new UnlimitedLicensedUsers per call, the same quantity that getModule gives each module.
    return new UnlimitedLicensedUsers();
  }

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject obj) {

  }

  /**
   * Leaves the JSON untouched, whereas dumpSpecificLicenseInfoToJSON throws.
   */
  @Override
  public void dumpLicenseInfoToJSON(JSONObject info) {

  }

  @Override
  public License dailyRenewal(final LicenseManager manager) {
    // Returns this same instance, so the daily renewal never replaces this license.
    return this;
  }

  /**
   * Writes nothing through the writer.
   */
  @Override
  public void writeLicense(LicenseWriter writer) {

  }

  /**
   * Deletes nothing and never throws UnableToDeleteFileError.
   */
  @Override
  public void deleteLicense(LicenseWriter writer) throws UnableToDeleteFileError {

  }

  @Override
  public boolean isWithinGraceInterval() {
    throw new UnsupportedOperationException();
  }
}
