/*
 * Tags that classify operations, each with a display string returned by toString. The first seven
 * reuse module internal names such as "ZxBackup". OperationGroupSet collects these tags, and the
 * feedback reporter tests them to decide what to report.
 */
package com.jalretia.op;

public enum OperationGroup {
  CORE("ZxCore"),
  BACKUP("ZxBackup"),
  MOBILE("ZxMobile"),
  ADMIN("ZxAdmin"),
  CHAT("ZxChat"),
  POWERSTORE("ZxPowerstore"),
  CONFIG("ZxConfig"),
  SCAN("Scan"),
  ACCOUNT("Account"),
  DOMAIN("Domain"),
  CHECK("Check"),
  SHARES("Shares"),
  COHERENCY("Coherency"),
  LOG("Log"),
  DEDUPLICATE("Deduplicate"),
  EXPORT("Export"),
  IMPORT("Import"),
  EXTERNAL("External"),
  FULL_SCAN("FullScan"),
  RESTORE("Restore"),
  BLOB("Blob"),
  VOLUME("Volume"),
  NEW("New"),
  SMART_SCAN("SmartScan"),
  UNDELETE("Undelete"),
  REPORT("Report"),
  FIX("Fix"),
  MOVE("Move"),
  ITEM("Item"),
  PURGE("Purge"),
  REAL_TIME_SCAN("RealTimeScan"),
  ACCOUNT_SCAN("AccountScan");

  private final String mGroup;

  OperationGroup(String group) {
    mGroup = group;
  }

  /**
   * toString returns the display string, not the constant name, so lookups through valueOf need
   * name() instead.
   */
  @Override
  public String toString() {
    return mGroup;
  }
}
