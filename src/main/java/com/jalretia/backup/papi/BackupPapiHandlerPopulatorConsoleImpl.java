/*
 * Registers the backup module's API handlers for the console variant, mapping sixteen request
 * names to injected handler instances. Guice supplies every handler through the constructor, which
 * only stores them, and nothing is registered until populate is called with a
 * PapiHandlerProviderMap. populate first adds the common handler set built for ModuleName.BACKUP
 * with the module switches, then adds the sixteen backup names. Unlike
 * BackupPapiHandlerPopulatorImpl, no handler here is wrapped in BackupThreadCheck. The scan,
 * export, restore, purge, fix and cache-clearing names that class registers are absent here.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.services.BackupModuleSwitches;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.op.ModuleName;

/**
 * Shares the BackupPapiHandlerPopulator contract with BackupPapiHandlerPopulatorImpl, so either
 * can fill the map without changing callers; they differ only in which names they put and whether
 * a switch check wraps them.
 */
public class BackupPapiHandlerPopulatorConsoleImpl implements BackupPapiHandlerPopulator {

  /**
   * Used only in populate, together with mModuleSwitches, to build the common handler set; here
   * the switches go only to that factory and are never wrapped around the backup handlers.
   */
  private final CommonPapiHandlerPopulatorFactory mCommonPapiHandlerPopulatorFactory;
  private final BackupModuleSwitches            mModuleSwitches;
  private final HasAccountHandler               mHasAccountHandler;
  private final GetBackupInfoHandler            mGetBackupInfoHandler;
  private final GetAccountBackupInfoHandler     mGetAccountBackupInfoHandler;
  private final GetAvailableAccountsHandler     mGetAvailableAccountsHandler;
  private final GetAvailableDomainsHandler      mGetAvailableDomainsHandler;
  private final GetCurrentDomainsHandler        mGetCurrentDomainsHandler;
  private final GetCOSBackupStatusHandler       mGetCOSBackupStatusHandler;
  private final DoCoherencyCheckHandler         mDoCoherencyCheckHandler;
  private final GetServerConfigHandler          mGetServerConfigHandler;
  private final GetItemHandler                  mGetItemHandler;
  private final DoItemSearchHandler             mDoItemSearchHandler;
  private final GetAccountInfoHandler           mGetAccountInfoHandler;
  private final GetRetentionDaysHandler         mGetRetentionDaysHandler;
  private final GetAccountQuotaUsageHandler     mGetAccountQuotaUsageHandler;
  private final GetDomainAccountLimitInfo       mGetDomainAccountLimitInfo;
  private final GetCosAccountLimitInfo          mGetCosAccountLimitInfo;

  /**
   * Stores the injected instances without checking them; populate puts these same references each
   * time, so every map this populator fills shares the handler objects.
   */
  @Inject
  public BackupPapiHandlerPopulatorConsoleImpl(
      CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
      BackupModuleSwitches moduleSwitches,
      HasAccountHandler hasAccountHandler,
      GetBackupInfoHandler getBackupInfoHandler,
      GetAccountBackupInfoHandler getAccountBackupInfoHandler,
      GetAvailableAccountsHandler getAvailableAccountsHandler,
      GetAvailableDomainsHandler getAvailableDomainsHandler,
      GetCurrentDomainsHandler getCurrentDomainsHandler,
      GetCOSBackupStatusHandler getCOSBackupStatusHandler,
      DoCoherencyCheckHandler doCoherencyCheckHandler,
      GetServerConfigHandler getServerConfigHandler,
      GetItemHandler getItemHandler,
      DoItemSearchHandler doItemSearchHandler,
      GetAccountInfoHandler getAccountInfoHandler,
      GetRetentionDaysHandler getRetentionDaysHandler,
      GetAccountQuotaUsageHandler getAccountQuotaUsageHandler,
      GetDomainAccountLimitInfo getDomainAccountLimitInfo,
      GetCosAccountLimitInfo getCosAccountLimitInfo
                                               )
  {
    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mModuleSwitches = moduleSwitches;
    mHasAccountHandler = hasAccountHandler;
    mGetBackupInfoHandler = getBackupInfoHandler;
    mGetAccountBackupInfoHandler = getAccountBackupInfoHandler;
    mGetAvailableAccountsHandler = getAvailableAccountsHandler;
    mGetAvailableDomainsHandler = getAvailableDomainsHandler;
    mGetCurrentDomainsHandler = getCurrentDomainsHandler;
    mGetCOSBackupStatusHandler = getCOSBackupStatusHandler;
    mDoCoherencyCheckHandler = doCoherencyCheckHandler;
    mGetServerConfigHandler = getServerConfigHandler;
    mGetItemHandler = getItemHandler;
    mDoItemSearchHandler = doItemSearchHandler;
    mGetAccountInfoHandler = getAccountInfoHandler;
    mGetRetentionDaysHandler = getRetentionDaysHandler;
    mGetAccountQuotaUsageHandler = getAccountQuotaUsageHandler;
    mGetDomainAccountLimitInfo = getDomainAccountLimitInfo;
    mGetCosAccountLimitInfo = getCosAccountLimitInfo;
  }

  /**
   * Can be called on more than one map; each call repeats the common step and then the sixteen
   * puts in the same order.
   */
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap) {
    // Runs before the backup-specific puts, so the common handlers built for the backup module go
    // into the map first and the names below are added after them.
    papiHandlerProviderMap.populate(
        mCommonPapiHandlerPopulatorFactory.create(
            ModuleName.BACKUP,
            mModuleSwitches
        )
    );
    // Each key is the request name callers use and the value is the handler object itself, so
    // requests reach it with no module-switch check added at this level.
    papiHandlerProviderMap.put("hasAccount",mHasAccountHandler);
    papiHandlerProviderMap.put("getBackupInfo",mGetBackupInfoHandler);
    papiHandlerProviderMap.put("getAccountBackupInfo",mGetAccountBackupInfoHandler);
    papiHandlerProviderMap.put("getAvailableAccounts",mGetAvailableAccountsHandler);
    papiHandlerProviderMap.put("getAvailableDomains",mGetAvailableDomainsHandler);
    papiHandlerProviderMap.put("getCurrentDomains",mGetCurrentDomainsHandler);
    papiHandlerProviderMap.put("getCOSBackupStatus",mGetCOSBackupStatusHandler);
    papiHandlerProviderMap.put("doCoherencyCheck",mDoCoherencyCheckHandler);
    papiHandlerProviderMap.put("getServerConfig",mGetServerConfigHandler);
    papiHandlerProviderMap.put("getItem",mGetItemHandler);
    papiHandlerProviderMap.put("doItemSearch",mDoItemSearchHandler);
    papiHandlerProviderMap.put("getAccountInfo",mGetAccountInfoHandler);
    papiHandlerProviderMap.put("getRetentionDays",mGetRetentionDaysHandler);
    papiHandlerProviderMap.put("getAccountQuotaUsage",mGetAccountQuotaUsageHandler);
    papiHandlerProviderMap.put("getDomainAccountLimitInfo",mGetDomainAccountLimitInfo);
    papiHandlerProviderMap.put("getCosAccountLimitInfo",mGetCosAccountLimitInfo);
  }
}
