/*
 * Registers the admin module's PAPI request handlers in a PapiHandlerProviderMap, each under a
 * fixed string key. Guice builds every handler and passes it to the constructor, which only stores
 * it. populate first adds the entries of a common populator built for ModuleName.ADMIN and the
 * admin module switches, then puts each admin-specific handler under its key. Only the monthly
 * report handler is wrapped in AdminThreadCheck, so that request alone is refused with
 * ModuleNotRunning while the admin module switch is off. The stored handler instances are shared
 * across every populate call and are not copied.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.admin.services.AdminModuleSwitches;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.PapiHandlerPopulator;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.op.ModuleName;

public class AdminPapiHandlerPopulator implements PapiHandlerPopulator
{
  /**
   * Builds the common populator whose entries go into the map before any admin-specific key.
   */
  private final CommonPapiHandlerPopulatorFactory mCommonPapiHandlerPopulatorFactory;
  /**
   * Used twice: by the common populator and by the AdminThreadCheck wrapper around the monthly
   * report handler, so both read the same switch.
   */
  private final AdminModuleSwitches mModuleSwitches;
  private final DoDeleteAllDelegatedRightsHandler mDoDeleteAllDelegatedRightsHandler;
  private final GetAllUserACEsHandler mGetAllUserACEsHandler;
  private final GetDelegationSettingsHandler mGetDelegationSettingsHandler;
  private final DoEditDelegationSettingsHandler mDoEditDelegationSettingsHandler;
  private final GetDomainSettingsHandler mGetDomainSettingsHandler;
  private final SetDomainSettingsHandler mSetDomainSettingsHandler;
  private final ResetDomainSettingsHandler mResetDomainSettingsHandler;
  private final DoShowAdminActivityHandler mDoShowAdminActivityHandler;
  private final DoMonthlyReportHandler mDoMonthlyReportHandler;
  private final GetMonthlyReportHandler mGetMonthlyReportHandler;
  private final DoSetZimletRightsHandler mDoSetZimletRightsHandler;
  private final DoSetLogPathHandler mDoSetLogPathHandler;
  private final GetQuotaUsageHandler mGetQuotaUsageHandler;
  private final ClearDelegationForAccountHandler mClearDelegationForAccountHandler;
  private final IsUserBothGlobalAndDelegatedHandler mIsUserBothGlobalAndDelegatedHandler;
  private final DoExportQuotaHistoryHandler mDoExportQuotaHistoryHandler;
  private final RepairAdminHandler mRepairAdminHandler;
  private final HazelcastAdminMigrationHandler mHazelcastAdminMigrationHandler;
  private final IsUserJalretiaDelegatedAdminHandler mIsUserJalretiaDelegatedAdminHandler;

  /**
   * Guice binds the parameters by type, so their order differs from the field order without
   * effect; adding a handler means adding a parameter, a field, an assignment and a put in
   * populate.
   */
  @Inject
  public AdminPapiHandlerPopulator(
      HazelcastAdminMigrationHandler hazelcastAdminMigrationHandler,
      CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
      AdminModuleSwitches moduleSwitches,
      DoDeleteAllDelegatedRightsHandler doDeleteAllDelegatedRightsHandler,
      GetAllUserACEsHandler getAllUserACEsHandler,
      GetDelegationSettingsHandler getDelegationSettingsHandler,
      DoEditDelegationSettingsHandler doEditDelegationSettingsHandler,
      GetDomainSettingsHandler getDomainSettingsHandler,
      SetDomainSettingsHandler setDomainSettingsHandler,
      ResetDomainSettingsHandler resetDomainSettingsHandler,
      DoShowAdminActivityHandler doShowAdminActivityHandler,
      DoMonthlyReportHandler doMonthlyReportHandler,
      GetMonthlyReportHandler getMonthlyReportHandler,
      DoSetZimletRightsHandler doSetZimletRightsHandler,
      DoSetLogPathHandler doSetLogPathHandler,
      GetQuotaUsageHandler getQuotaUsageHandler,
      ClearDelegationForAccountHandler clearDelegationForAccountHandler,
      IsUserBothGlobalAndDelegatedHandler isUserBothGlobalAndDelegatedHandler,
      DoExportQuotaHistoryHandler doExportQuotaHistoryHandler,
      RepairAdminHandler repairAdminHandler,
      IsUserJalretiaDelegatedAdminHandler isUserJalretiaDelegatedAdminHandler
    )
  {
    mHazelcastAdminMigrationHandler = hazelcastAdminMigrationHandler;
    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mModuleSwitches = moduleSwitches;
    mDoDeleteAllDelegatedRightsHandler = doDeleteAllDelegatedRightsHandler;
    mGetAllUserACEsHandler = getAllUserACEsHandler;
    mGetDelegationSettingsHandler = getDelegationSettingsHandler;
    mDoEditDelegationSettingsHandler = doEditDelegationSettingsHandler;
    mGetDomainSettingsHandler = getDomainSettingsHandler;
    mSetDomainSettingsHandler = setDomainSettingsHandler;
    mResetDomainSettingsHandler = resetDomainSettingsHandler;
    mDoShowAdminActivityHandler = doShowAdminActivityHandler;
    mDoMonthlyReportHandler = doMonthlyReportHandler;
    mGetMonthlyReportHandler = getMonthlyReportHandler;
    mDoSetZimletRightsHandler = doSetZimletRightsHandler;
    mDoSetLogPathHandler = doSetLogPathHandler;
    mGetQuotaUsageHandler = getQuotaUsageHandler;
    mClearDelegationForAccountHandler = clearDelegationForAccountHandler;
    mIsUserBothGlobalAndDelegatedHandler = isUserBothGlobalAndDelegatedHandler;
    mDoExportQuotaHistoryHandler = doExportQuotaHistoryHandler;
    mRepairAdminHandler = repairAdminHandler;
    mIsUserJalretiaDelegatedAdminHandler = isUserJalretiaDelegatedAdminHandler;
  }

  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap)
  {
    // The common entries go in first, so an admin key that matches a common key is written after
    // it.
    papiHandlerProviderMap.populate(mCommonPapiHandlerPopulatorFactory.create(ModuleName.ADMIN, mModuleSwitches));
    papiHandlerProviderMap.put("doDeleteAllDelegatedRights", mDoDeleteAllDelegatedRightsHandler);
    papiHandlerProviderMap.put("getAllUserACEs", mGetAllUserACEsHandler);
    papiHandlerProviderMap.put("getDelegationSettings", mGetDelegationSettingsHandler);
    papiHandlerProviderMap.put("doEditDelegationSettings", mDoEditDelegationSettingsHandler);
    papiHandlerProviderMap.put("getDomainSettings", mGetDomainSettingsHandler);
    papiHandlerProviderMap.put("setDomainSettings", mSetDomainSettingsHandler);
    papiHandlerProviderMap.put("resetDomainSettings", mResetDomainSettingsHandler);
    papiHandlerProviderMap.put("doShowAdminActivity", mDoShowAdminActivityHandler);
    // A new wrapper is made on each populate call; the switch is read inside it per request, so
    // turning the module off later still blocks this report without repopulating the map.
    papiHandlerProviderMap.put("doMonthlyReport", new AdminThreadCheck(mModuleSwitches, mDoMonthlyReportHandler));
    papiHandlerProviderMap.put("getMonthlyReport", mGetMonthlyReportHandler);
    papiHandlerProviderMap.put("doSetZimletRights", mDoSetZimletRightsHandler);
    papiHandlerProviderMap.put("doSetLogPath", mDoSetLogPathHandler);
    papiHandlerProviderMap.put("getQuotaUsage", mGetQuotaUsageHandler);
    papiHandlerProviderMap.put("clearDelegationForAccount", mClearDelegationForAccountHandler);
    papiHandlerProviderMap.put("isUserBothGlobalAndDelegated", mIsUserBothGlobalAndDelegatedHandler);
    papiHandlerProviderMap.put("doExportQuotaHistory", mDoExportQuotaHistoryHandler);
    // The request key here does not follow the handler's class name; clients must use this exact
    // string.
    papiHandlerProviderMap.put("doRepairAdmin", mRepairAdminHandler);
    papiHandlerProviderMap.put("doHazelcastAdminMigration", mHazelcastAdminMigrationHandler);
    // The key differs from the handler's class name; callers must send this string, not one
    // derived from the class.
    papiHandlerProviderMap.put("isZxDelegatedAdmin", mIsUserJalretiaDelegatedAdminHandler);
  }
}
