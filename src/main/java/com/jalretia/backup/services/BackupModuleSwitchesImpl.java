/*
 * Builds the backup module's service switches once, when the object is injected, and hands them
 * out. Three leaf switches wrap the purge cron, SmartScan cron and redo-log services, and an
 * aggregator named "module" groups them. Of the three, only the redo-log switch is given a
 * condition, which combines a license check with the real-time scanner setting.
 */
package com.jalretia.backup.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.NotZxMigCondition;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionAnd;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.license.LicenseManager;

import java.util.Arrays;
import java.util.List;

@Singleton
public class BackupModuleSwitchesImpl implements BackupModuleSwitches
{
  private final ServiceSwitch mModuleSwitch;
  private final ServiceSwitch mRedologServiceSwitch;
  private final ServiceSwitch mFullScanCron;
  private final ServiceSwitch mSmartScanCron;

  @Inject
  public BackupModuleSwitchesImpl(
    LicenseManager licenseManager,
    PurgeOperationCronService purgeOperationCronService,
    SmartScanCronService smartScanCronService,
    BackupRedologService backupRedologService,
    BackupRedologEnabledCondition backupRedologEnabledCondition
  )
  {
    mFullScanCron = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch(
      "purge-cron",
      purgeOperationCronService
    ));

    mSmartScanCron = new MandatoryServiceSwitch(
      new SimpleServiceSwitch(
      "smartscan-cron",
      smartScanCronService)
    );

    // The redo-log switch is gated on this combined condition. Its real-time part writes a reason
    // into the notification when the scanner is off.
    SwitchCondition backupRedologCondition = new SwitchConditionAnd(
      new NotZxMigCondition(licenseManager),
      backupRedologEnabledCondition
    );

    mRedologServiceSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch(
      "backup-redolog",
      backupRedologCondition,
      backupRedologService
    ));

    // The aggregator holds the same switch instances that the other fields keep and that
    // getRedologServiceSwitch returns, so toggling the module and toggling a leaf act on shared
    // objects.
    mModuleSwitch = new ServiceSwitchAggregator(
      "module",
      mRedologServiceSwitch,
      mFullScanCron,
      mSmartScanCron
    );
  }

  @Override
  public ServiceSwitch getModuleSwitch()
  {
    return mModuleSwitch;
  }

  @Override
  public ServiceSwitch getRedologServiceSwitch()
  {
    return mRedologServiceSwitch;
  }

  @Override
  public String getModuleName()
  {
    return "ZxBackup";
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // The list has the aggregator first, then the three leaves it contains. Arrays.asList gives a
    // fixed-size list, so callers cannot add or remove entries.
    return Arrays.asList(
      mModuleSwitch,
      mRedologServiceSwitch,
      mFullScanCron,
      mSmartScanCron
      );
  }
}
