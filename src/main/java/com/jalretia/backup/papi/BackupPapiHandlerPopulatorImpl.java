/*
 * Registers the full set of backup module API handlers, thirty-five request names in all, into a
 * PapiHandlerProviderMap. Guice injects every handler through the constructor, which only stores
 * them; registration happens when populate is called. populate first adds the common handler set
 * built for ModuleName.BACKUP with the module switches, then puts each backup name. Fourteen names
 * are wrapped in a BackupThreadCheck sharing mModuleSwitches, so those requests are refused while
 * the backup module switch is off. The other twenty-one handlers are registered directly and run
 * without that check.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.services.BackupModuleSwitches;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.op.ModuleName;

/**
 * Registers every one of BackupPapiHandlerPopulatorConsoleImpl's sixteen names plus nineteen more:
 * the scan, export, restore, share, orphan, migration, purge, customization, COS, blob,
 * item-restore, appointment and cache-clearing operations.
 */
public class BackupPapiHandlerPopulatorImpl implements BackupPapiHandlerPopulator {

  private final CommonPapiHandlerPopulatorFactory mCommonPapiHandlerPopulatorFactory;
  /**
   * Serves two roles: it is passed to the common factory, and each BackupThreadCheck created in
   * populate holds this same instance, so all wrapped handlers read one switch at call time rather
   * than a value captured at registration.
   */
  private final BackupModuleSwitches mModuleSwitches;
  /**
   * Handlers from here down are stored unchanged; whether one is wrapped is decided only in
   * populate, so a field added here does nothing until a matching put is written there.
   */
  private final DoDomainScanHandler               mDoDomainScanHandler;
  private final DoAccountScanHandler              mDoAccountScanHandler;
  private final DoExportHandler                   mDoExportHandler;
  private final DoRestoreOnNewAccountHandler      mDoRestoreOnNewAccountHandler;
  private final DoUndeleteHandler                 mDoUndeleteHandler;
  private final DoExternalRestoreHandler          mDoExternalRestoreHandler;
  private final HasAccountHandler                 mHasAccountHandler;
  private final GetBackupInfoHandler              mGetBackupInfoHandler;
  private final GetAccountBackupInfoHandler       mGetAccountBackupInfoHandler;
  private final GetAvailableAccountsHandler       mGetAvailableAccountsHandler;
  private final GetAvailableDomainsHandler        mGetAvailableDomainsHandler;
  private final DoCheckSharesHandler              mDoCheckSharesHandler;
  private final DoFixSharesHandler                mDoFixSharesHandler;
  private final GetCurrentDomainsHandler          mGetCurrentDomainsHandler;
  private final DoFixOrphansHandler               mDoFixOrphansHandler;
  private final DoFixMigrationHandler             mDoFixMigrationHandler;
  private final DoSmartScanHandler                mDoSmartScanHandler;
  private final DoFixLotusContactsImportHandler   mDoFixLotusContactsImportHandler;
  private final DoEnableDisableCOSHandler         mDoEnableDisableCOSHandler;
  private final DoRestoreBlobsHandler             mDoRestoreBlobsHandler;
  private final GetCOSBackupStatusHandler         mGetCOSBackupStatusHandler;
  private final DoCoherencyCheckHandler           mDoCoherencyCheckHandler;
  private final GetServerConfigHandler            mGetServerConfigHandler;
  private final GetItemHandler                    mGetItemHandler;
  private final DoItemSearchHandler               mDoItemSearchHandler;
  private final DoItemRestoreHandler              mDoItemRestoreHandler;
  private final GetAccountInfoHandler             mGetAccountInfoHandler;
  private final GetRetentionDaysHandler           mGetRetentionDaysHandler;
  private final GetAccountQuotaUsageHandler       mGetAccountQuotaUsageHandler;
  private final GetDomainAccountLimitInfo         mGetDomainAccountLimitInfo;
  private final GetCosAccountLimitInfo            mGetCosAccountLimitInfo;
  private final DoPurgeHandler                    mDoPurgeHandler;
  private final DoBackupServerCustomizationsHandler mDoBackupServerCustomizationsHandler;
  private final DoFixAppointmentsHandler          mDoFixAppointmentsHandler;
  private final ClearCacheHandler                 mClearCacheHandler;

  /**
   * Guice resolves each parameter by its type, so a new handler needs a field, a constructor
   * parameter, an assignment and a put in populate before its name can be requested.
   */
  @Inject
  public BackupPapiHandlerPopulatorImpl(
      CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
      BackupModuleSwitches moduleSwitches,
      DoDomainScanHandler doDomainScanHandler,
      DoAccountScanHandler doAccountScanHandler,
      DoExportHandler doExportHandler,
      DoRestoreOnNewAccountHandler doRestoreOnNewAccountHandler,
      DoUndeleteHandler doUndeleteHandler,
      DoExternalRestoreHandler doExternalRestoreHandler,
      HasAccountHandler hasAccountHandler,
      GetBackupInfoHandler getBackupInfoHandler,
      GetAccountBackupInfoHandler getAccountBackupInfoHandler,
      GetAvailableAccountsHandler getAvailableAccountsHandler,
      GetAvailableDomainsHandler getAvailableDomainsHandler,
      DoCheckSharesHandler doCheckSharesHandler,
      DoFixSharesHandler doFixSharesHandler,
      GetCurrentDomainsHandler getCurrentDomainsHandler,
      DoFixOrphansHandler doFixOrphansHandler,
      DoFixMigrationHandler doFixMigrationHandler,
      DoSmartScanHandler doSmartScanHandler,
      DoFixLotusContactsImportHandler doFixLotusContactsImportHandler,
      DoEnableDisableCOSHandler doEnableDisableCOSHandler,
      DoRestoreBlobsHandler doRestoreBlobsHandler,
      GetCOSBackupStatusHandler getCOSBackupStatusHandler,
      DoCoherencyCheckHandler doCoherencyCheckHandler,
      GetServerConfigHandler getServerConfigHandler,
      GetItemHandler getItemHandler,
      DoItemSearchHandler doItemSearchHandler,
      DoItemRestoreHandler doItemRestoreHandler,
      GetAccountInfoHandler getAccountInfoHandler,
      GetRetentionDaysHandler getRetentionDaysHandler,
      GetAccountQuotaUsageHandler getAccountQuotaUsageHandler,
      GetDomainAccountLimitInfo getDomainAccountLimitInfo,
      GetCosAccountLimitInfo getCosAccountLimitInfo,
      DoPurgeHandler doPurgeHandler,
      DoBackupServerCustomizationsHandler doBackupServerCustomizationsHandler,
      DoFixAppointmentsHandler doFixAppointmentsHandler,
      ClearCacheHandler clearCacheHandler
                                        )
  {
    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mModuleSwitches = moduleSwitches;
    mDoDomainScanHandler = doDomainScanHandler;
    mDoAccountScanHandler = doAccountScanHandler;
    mDoExportHandler = doExportHandler;
    mDoRestoreOnNewAccountHandler = doRestoreOnNewAccountHandler;
    mDoUndeleteHandler = doUndeleteHandler;
    mDoExternalRestoreHandler = doExternalRestoreHandler;
    mHasAccountHandler = hasAccountHandler;
    mGetBackupInfoHandler = getBackupInfoHandler;
    mGetAccountBackupInfoHandler = getAccountBackupInfoHandler;
    mGetAvailableAccountsHandler = getAvailableAccountsHandler;
    mGetAvailableDomainsHandler = getAvailableDomainsHandler;
    mDoCheckSharesHandler = doCheckSharesHandler;
    mDoFixSharesHandler = doFixSharesHandler;
    mGetCurrentDomainsHandler = getCurrentDomainsHandler;
    mDoFixOrphansHandler = doFixOrphansHandler;
    mDoFixMigrationHandler = doFixMigrationHandler;
    mDoSmartScanHandler = doSmartScanHandler;
    mDoFixLotusContactsImportHandler = doFixLotusContactsImportHandler;
    mDoEnableDisableCOSHandler = doEnableDisableCOSHandler;
    mDoRestoreBlobsHandler = doRestoreBlobsHandler;
    mGetCOSBackupStatusHandler = getCOSBackupStatusHandler;
    mDoCoherencyCheckHandler = doCoherencyCheckHandler;
    mGetServerConfigHandler = getServerConfigHandler;
    mGetItemHandler = getItemHandler;
    mDoItemSearchHandler = doItemSearchHandler;
    mDoItemRestoreHandler = doItemRestoreHandler;
    mGetAccountInfoHandler = getAccountInfoHandler;
    mGetRetentionDaysHandler = getRetentionDaysHandler;
    mGetAccountQuotaUsageHandler = getAccountQuotaUsageHandler;
    mGetDomainAccountLimitInfo = getDomainAccountLimitInfo;
    mGetCosAccountLimitInfo = getCosAccountLimitInfo;
    mDoPurgeHandler = doPurgeHandler;
    mDoBackupServerCustomizationsHandler = doBackupServerCustomizationsHandler;
    mDoFixAppointmentsHandler = doFixAppointmentsHandler;
    mClearCacheHandler = clearCacheHandler;
  }

  /**
   * Each call builds fresh BackupThreadCheck wrappers, so two maps filled by this populator hold
   * distinct wrapper objects around the same shared handler instances.
   */
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap) {
    // Common handlers for the backup module go in first; the backup names then follow in the order
    // written below.
    papiHandlerProviderMap.populate(
        mCommonPapiHandlerPopulatorFactory.create(
            ModuleName.BACKUP,
            mModuleSwitches
        )
    );
    // The six scan, export and restore names are wrapped: BackupThreadCheck throws
    // ModuleNotRunning before delegating while the module switch is off, and otherwise returns the
    // inner handler's response unchanged.
    papiHandlerProviderMap.put("doDomainScan",new BackupThreadCheck(mModuleSwitches, mDoDomainScanHandler));
    papiHandlerProviderMap.put("doAccountScan",new BackupThreadCheck(mModuleSwitches, mDoAccountScanHandler));
    papiHandlerProviderMap.put("doExport",new BackupThreadCheck(mModuleSwitches, mDoExportHandler));
    papiHandlerProviderMap.put("doRestoreOnNewAccount",new BackupThreadCheck(mModuleSwitches, mDoRestoreOnNewAccountHandler));
    papiHandlerProviderMap.put("doUndelete",new BackupThreadCheck(mModuleSwitches, mDoUndeleteHandler));
    papiHandlerProviderMap.put("doExternalRestore",new BackupThreadCheck(mModuleSwitches, mDoExternalRestoreHandler));
    // Handlers put directly like this one still answer while the module switch is off, as far as
    // this class is concerned.
    papiHandlerProviderMap.put("hasAccount",mHasAccountHandler);
    papiHandlerProviderMap.put("getBackupInfo",mGetBackupInfoHandler);
    papiHandlerProviderMap.put("getAccountBackupInfo",mGetAccountBackupInfoHandler);
    papiHandlerProviderMap.put("getAvailableAccounts",mGetAvailableAccountsHandler);
    papiHandlerProviderMap.put("getAvailableDomains",mGetAvailableDomainsHandler);
    // Share checking and share fixing get the same switch guard as the scan, export and restore
    // names above.
    papiHandlerProviderMap.put("doCheckShares",new BackupThreadCheck(mModuleSwitches, mDoCheckSharesHandler));
    papiHandlerProviderMap.put("doFixShares",new BackupThreadCheck(mModuleSwitches, mDoFixSharesHandler));
    papiHandlerProviderMap.put("getCurrentDomains",mGetCurrentDomainsHandler);
    // The six names from doFixOrphans through doBackupServerCustomizations are also guarded, which
    // brings the wrapped entries to fourteen in total.
    papiHandlerProviderMap.put("doFixOrphans",new BackupThreadCheck(mModuleSwitches, mDoFixOrphansHandler));
    papiHandlerProviderMap.put("doFixMigration",new BackupThreadCheck(mModuleSwitches, mDoFixMigrationHandler));
    papiHandlerProviderMap.put("doSmartScan",new BackupThreadCheck(mModuleSwitches, mDoSmartScanHandler));
    papiHandlerProviderMap.put("doFixLotusContactsImport",new BackupThreadCheck(mModuleSwitches, mDoFixLotusContactsImportHandler));
    papiHandlerProviderMap.put("doPurge",new BackupThreadCheck(mModuleSwitches, mDoPurgeHandler));
    papiHandlerProviderMap.put("doBackupServerCustomizations", new BackupThreadCheck(mModuleSwitches, mDoBackupServerCustomizationsHandler));
    // From here to the end every handler is put directly, including doEnableDisableCOS,
    // doRestoreBlobs, doItemRestore, doFixAppointments and clearCache, so no request for these
    // names passes through the BackupThreadCheck switch test.
    papiHandlerProviderMap.put("doEnableDisableCOS",mDoEnableDisableCOSHandler);
    papiHandlerProviderMap.put("doRestoreBlobs",mDoRestoreBlobsHandler);
    papiHandlerProviderMap.put("getCOSBackupStatus",mGetCOSBackupStatusHandler);
    papiHandlerProviderMap.put("doCoherencyCheck",mDoCoherencyCheckHandler);
    papiHandlerProviderMap.put("getServerConfig",mGetServerConfigHandler);
    papiHandlerProviderMap.put("getItem",mGetItemHandler);
    papiHandlerProviderMap.put("doItemSearch",mDoItemSearchHandler);
    papiHandlerProviderMap.put("doItemRestore",mDoItemRestoreHandler);
    papiHandlerProviderMap.put("getAccountInfo",mGetAccountInfoHandler);
    papiHandlerProviderMap.put("getRetentionDays",mGetRetentionDaysHandler);
    papiHandlerProviderMap.put("getAccountQuotaUsage",mGetAccountQuotaUsageHandler);
    papiHandlerProviderMap.put("getDomainAccountLimitInfo",mGetDomainAccountLimitInfo);
    papiHandlerProviderMap.put("getCosAccountLimitInfo",mGetCosAccountLimitInfo);
    papiHandlerProviderMap.put("doFixAppointments",mDoFixAppointmentsHandler);
    // clearCache maps to ClearCacheHandler, which walks every account of every domain on each
    // request it serves.
    papiHandlerProviderMap.put("clearCache", mClearCacheHandler);
  }
}
