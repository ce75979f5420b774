/*
 * Registers the core module's PAPI command handlers under string keys in a PapiHandlerProviderMap.
 * Guice builds the object with one handler instance per command plus a shared populator factory
 * and the module switches, and the constructor only stores them. populate() first lets the map run
 * the populator that the common factory creates for ModuleName.CORE with those switches. It then
 * puts each core handler under a fixed string key. The key strings are the only link between a
 * command name and its handler, so renaming one changes where the handler is found rather than
 * just internal wiring.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.core.services.CoreModuleSwitches;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.PapiHandlerPopulator;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.op.ModuleName;
import com.jalretia.zxcli.core.HazelcastHandler;

public class CorePapiHandlerPopulator implements PapiHandlerPopulator
{
  /**
   * Source of the populator for handlers shared across modules; it is asked for one each time
   * populate() runs, always for ModuleName.CORE.
   */
  private final CommonPapiHandlerPopulatorFactory mCommonPapiHandlerPopulatorFactory;
  /**
   * Handed to the common factory in populate(); the core handlers registered afterwards are put
   * unconditionally, without consulting it here.
   */
  private final CoreModuleSwitches mModuleSwitches;
  /**
   * From here on each field holds one injected handler and is read only once, in populate(), as
   * the value of a single put().
   */
  private final GetVersionHandler mGetVersionHandler;
  private final GetLicenseInfoHandler mGetLicenseInfoHandler;
  private final GetTrialInfoHandler mGetTrialInfoHandler;
  private final DoUploadLicenseHandler mDoUploadLicenseHandler;
  private final DoRemoveLicenseHandler mDoRemoveLicenseHandler;
  private final DoWebUploadLicenseHandler mDoWebUploadLicenseHandler;
  private final DoWebConfirmLicenseHandler mDoWebConfirmLicenseHandler;
  private final GetUpdateInfoHandler mGetUpdateInfoHandler;
  private final GetAllNotificationsHandler mGetAllNotificationsHandler;
  private final GetNotificationsByHandler mGetNotificationsByHandler;
  private final SetNotificationAttrHandler mSetNotificationAttrHandler;
  private final DoReportHandler mDoReportHandler;
  private final DoLicenseChecksHandler mDoLicenseChecksHandler;
  private final DoISPRenewalHandler mDoISPRenewalHandler;
  private final GetAccountStatsHandler mGetAccountStatsHandler;
  private final ShowLogHandler mShowLogHandler;
  private final ResetDelegatedRightsHandler mResetDelegatedRightsHandler;
  private final DoExecuteScriptHandler mDoExecuteScriptHandler;
  private final GetAccountNameFromIdHandler mGetAccountNameFromIdHandler;
  private final GetAllOperationsHandler mGetAllOperationsHandler;
  private final GetUnlicensedCommandsHandler mGetUnlicensedCommandsHandler;
  private final DoAddAllowAddressDelegatedHandler mDoAddAllowAddressDelegatedHandler;
  private final DoAddAllowAddressDelegatedDLHandler mDoAddAllowAddressDelegatedDLHandler;
  private final DoAddAllowedAliasesForDistributionListHandler mDoAddAllowedAliasesForDistributionListHandler;
  private final DoAddAllowedAliasesForAccountHandler mDoAddAllowedAliasesForAccountHandler;
  private final DoRemoveDelegatedAddressHandler mDoRemoveDelegatedAddressHandler;
  private final DoRemoveDelegatedAddressDLHandler mDoRemoveDelegatedAddressDLHandler;
  private final DoRemoveAllowedAliasesForDistributionListHandler mDoRemoveAllowedAliasesForDistributionListHandler;
  private final DoRemoveAllowedAliasesForAccountHandler mDoRemoveAllowedAliasesForAccountHandler;
  private final GetAllowAddressDelegatedHandler mGetAllowAddressDelegatedHandler;
  private final GetDelegatedAliasAddressHandler mGetDelegatedAliasAddressHandler;
  private final GetAllServicesStatusHandler mGetAllServicesStatusHandler;
  private final GetOperationLogHandler mGetOperationLogHandler;
  private final GetUnfinishedOperationLogHandler mGetUnfinishedOperationLogHandler;
  /**
   * The only handler type imported from com.jalretia.zxcli.core; every other handler type here
   * resolves within this package.
   */
  private final HazelcastHandler mHazelcastHandler;
  private final DoHandleParallelRequestsHandler mDoHandleParallelRequestsHandler;
  private final DoDeployClientZimletHandler mDoDeployClientZimletHandler;
  private final DoExecAcceptanceTestsHandler mDoExecAcceptanceTestsHandler;
  /**
   * The one handler type without a Handler suffix, registered like the others under its own key.
   */
  private final GetClassLoaderStatus mGetClassLoaderStatus;
  private final DoMimeViewHandler mDoMimeViewHandler;

  /**
   * Guice resolves each parameter by its type, and since all of them differ, no binding qualifiers
   * are needed. Adding a command means adding a field, a parameter, an assignment and a put() in
   * populate(); skipping the put() leaves the handler injected but never registered.
   */
  @Inject
  public CorePapiHandlerPopulator(
    CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
    CoreModuleSwitches coreModuleSwitches,
    GetVersionHandler getVersionHandler,
    GetLicenseInfoHandler getLicenseInfoHandler,
    GetTrialInfoHandler getTrialInfoHandler,
    DoUploadLicenseHandler doUploadLicenseHandler,
    DoRemoveLicenseHandler doRemoveLicenseHandler,
    DoWebUploadLicenseHandler doWebUploadLicenseHandler,
    DoWebConfirmLicenseHandler doWebConfirmLicenseHandler,
    GetUpdateInfoHandler getUpdateInfoHandler,
    GetAllNotificationsHandler getAllNotificationsHandler,
    GetNotificationsByHandler getNotificationsByHandler,
    SetNotificationAttrHandler setNotificationAttrHandler,
    DoReportHandler doReportHandler,
    DoLicenseChecksHandler doLicenseChecksHandler,
    DoISPRenewalHandler doISPRenewalHandler,
    GetAccountStatsHandler getAccountStatsHandler,
    ShowLogHandler showLogHandler,
    ResetDelegatedRightsHandler resetDelegatedRightsHandler,
    DoExecuteScriptHandler doExecuteScriptHandler,
    GetAccountNameFromIdHandler getAccountNameFromIdHandler,
    GetAllOperationsHandler getAllOperationsHandler,
    GetUnlicensedCommandsHandler getUnlicensedCommandsHandler,
    DoAddAllowAddressDelegatedHandler doAddAllowAddressDelegatedHandler,
    DoAddAllowAddressDelegatedDLHandler doAddAllowAddressDelegatedDLHandler,
    DoAddAllowedAliasesForDistributionListHandler doAddAllowedAliasesForDistributionListHandler,
    DoAddAllowedAliasesForAccountHandler doAddAllowedAliasesForAccountHandler,
    DoRemoveDelegatedAddressHandler doRemoveDelegatedAddressHandler,
    DoRemoveDelegatedAddressDLHandler doRemoveDelegatedAddressDLHandler,
    DoRemoveAllowedAliasesForDistributionListHandler doRemoveAllowedAliasesForDistributionListHandler,
    DoRemoveAllowedAliasesForAccountHandler doRemoveAllowedAliasesForAccountHandler,
    GetAllowAddressDelegatedHandler getAllowAddressDelegatedHandler,
    GetDelegatedAliasAddressHandler getDelegatedAliasAddressHandler,
    GetAllServicesStatusHandler getAllServicesStatusHandler,
    GetOperationLogHandler getOperationLogHandler,
    GetUnfinishedOperationLogHandler getUnfinishedOperationLogHandler,
    HazelcastHandler hazelcastHandler,
    DoHandleParallelRequestsHandler doHandleParallelRequestsHandler,
    DoDeployClientZimletHandler doDeployClientZimletHandler,
    DoExecAcceptanceTestsHandler doExecAcceptanceTestsHandler,
    GetClassLoaderStatus getClassLoaderStatus,
    DoMimeViewHandler doMimeViewHandler
  )
  {
    // Only stores the references; no handler is called and the map is not touched until populate()
    // runs.
    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mModuleSwitches = coreModuleSwitches;
    mGetVersionHandler = getVersionHandler;
    mGetLicenseInfoHandler = getLicenseInfoHandler;
    mGetTrialInfoHandler = getTrialInfoHandler;
    mDoUploadLicenseHandler = doUploadLicenseHandler;
    mDoRemoveLicenseHandler = doRemoveLicenseHandler;
    mDoWebUploadLicenseHandler = doWebUploadLicenseHandler;
    mDoWebConfirmLicenseHandler = doWebConfirmLicenseHandler;
    mGetUpdateInfoHandler = getUpdateInfoHandler;
    mGetAllNotificationsHandler = getAllNotificationsHandler;
    mGetNotificationsByHandler = getNotificationsByHandler;
    mSetNotificationAttrHandler = setNotificationAttrHandler;
    mDoReportHandler = doReportHandler;
    mDoLicenseChecksHandler = doLicenseChecksHandler;
    mDoISPRenewalHandler = doISPRenewalHandler;
    mGetAccountStatsHandler = getAccountStatsHandler;
    mShowLogHandler = showLogHandler;
    mResetDelegatedRightsHandler = resetDelegatedRightsHandler;
    mDoExecuteScriptHandler = doExecuteScriptHandler;
    mGetAccountNameFromIdHandler = getAccountNameFromIdHandler;
    mGetAllOperationsHandler = getAllOperationsHandler;
    mGetUnlicensedCommandsHandler = getUnlicensedCommandsHandler;
    mDoAddAllowAddressDelegatedHandler = doAddAllowAddressDelegatedHandler;
    mDoAddAllowAddressDelegatedDLHandler = doAddAllowAddressDelegatedDLHandler;
    mDoAddAllowedAliasesForDistributionListHandler = doAddAllowedAliasesForDistributionListHandler;
    mDoAddAllowedAliasesForAccountHandler = doAddAllowedAliasesForAccountHandler;
    mDoRemoveDelegatedAddressHandler = doRemoveDelegatedAddressHandler;
    mDoRemoveDelegatedAddressDLHandler = doRemoveDelegatedAddressDLHandler;
    mDoRemoveAllowedAliasesForDistributionListHandler = doRemoveAllowedAliasesForDistributionListHandler;
    mDoRemoveAllowedAliasesForAccountHandler = doRemoveAllowedAliasesForAccountHandler;
    mGetAllowAddressDelegatedHandler = getAllowAddressDelegatedHandler;
    mGetDelegatedAliasAddressHandler = getDelegatedAliasAddressHandler;
    mGetAllServicesStatusHandler = getAllServicesStatusHandler;
    mGetOperationLogHandler = getOperationLogHandler;
    mGetUnfinishedOperationLogHandler = getUnfinishedOperationLogHandler;
    mHazelcastHandler = hazelcastHandler;
    mDoHandleParallelRequestsHandler = doHandleParallelRequestsHandler;
    mDoDeployClientZimletHandler = doDeployClientZimletHandler;
    mDoExecAcceptanceTestsHandler = doExecAcceptanceTestsHandler;
    mGetClassLoaderStatus = getClassLoaderStatus;
    mDoMimeViewHandler = doMimeViewHandler;
  }

  /**
   * Registration runs in two stages, common set first and core keys second. If a core key equals
   * one the common set produced, the core handler's put() is the later call the map receives for
   * that key.
   */
  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap)
  {
    // The common populator is created fresh on each call, so calling populate() twice asks the
    // factory twice and repeats every put() below.
    papiHandlerProviderMap.populate(
        mCommonPapiHandlerPopulatorFactory
            .create(
                ModuleName.CORE,
                mModuleSwitches
            )
    );

    // Version and license keys follow; each license action (info, trial, upload, remove, web
    // upload, web confirm) has its own key and handler.
    papiHandlerProviderMap.put("getVersion", mGetVersionHandler);
    papiHandlerProviderMap.put("getLicenseInfo", mGetLicenseInfoHandler);
    papiHandlerProviderMap.put("getTrialInfo", mGetTrialInfoHandler);
    papiHandlerProviderMap.put("doUploadLicense", mDoUploadLicenseHandler);
    papiHandlerProviderMap.put("doRemoveLicense", mDoRemoveLicenseHandler);
    papiHandlerProviderMap.put("doWebUploadLicense", mDoWebUploadLicenseHandler);
    papiHandlerProviderMap.put("doWebConfirmLicense", mDoWebConfirmLicenseHandler);
    // Update and notification keys; listing, filtered lookup and attribute setting are separate
    // commands with separate handlers.
    papiHandlerProviderMap.put("getUpdateInfo", mGetUpdateInfoHandler);
    papiHandlerProviderMap.put("getAllNotifications", mGetAllNotificationsHandler);
    papiHandlerProviderMap.put("getNotificationsBy", mGetNotificationsByHandler);
    papiHandlerProviderMap.put("setNotificationAttr", mSetNotificationAttrHandler);
    // Report, license checks, ISP renewal, account statistics and log display each map one key to
    // one handler with the same base name.
    papiHandlerProviderMap.put("doReport", mDoReportHandler);
    papiHandlerProviderMap.put("doLicenseChecks", mDoLicenseChecksHandler);
    papiHandlerProviderMap.put("doISPRenewal", mDoISPRenewalHandler);
    papiHandlerProviderMap.put("getAccountStats", mGetAccountStatsHandler);
    papiHandlerProviderMap.put("showLog", mShowLogHandler);
    // Here the key and the handler name differ: doDeleteAllDelegatedRights maps to
    // ResetDelegatedRightsHandler, so searching the code for one name will not find the other.
    papiHandlerProviderMap.put("doDeleteAllDelegatedRights", mResetDelegatedRightsHandler);
    papiHandlerProviderMap.put("doExecuteScript", mDoExecuteScriptHandler);
    papiHandlerProviderMap.put("getAccountNameFromId", mGetAccountNameFromIdHandler);
    papiHandlerProviderMap.put("getAllOperations", mGetAllOperationsHandler);
    papiHandlerProviderMap.put("getUnlicensedCommands", mGetUnlicensedCommandsHandler);
    // The add keys spell out ForDelegatedSender and ForDistributionList, while the handler types
    // use the shorter Delegated and DelegatedDL forms. Match on the handler field, not the key
    // text, when tracing one of these.
    papiHandlerProviderMap.put("doAddAllowAddressForDelegatedSender", mDoAddAllowAddressDelegatedHandler);
    papiHandlerProviderMap.put("doAddAllowAddressForDistributionList", mDoAddAllowAddressDelegatedDLHandler);
    papiHandlerProviderMap.put("doAddAllowedAliasesForDistributionList", mDoAddAllowedAliasesForDistributionListHandler);
    papiHandlerProviderMap.put("doAddAllowedAliasesForAccount", mDoAddAllowedAliasesForAccountHandler);
    // Removal keys mirror the add keys. doRemoveDelegatedSenderAddress and
    // doRemoveDelegatedDistributionList map to the handlers named ...AddressHandler and
    // ...AddressDLHandler.
    papiHandlerProviderMap.put("doRemoveDelegatedSenderAddress", mDoRemoveDelegatedAddressHandler);
    papiHandlerProviderMap.put("doRemoveDelegatedDistributionList", mDoRemoveDelegatedAddressDLHandler);
    papiHandlerProviderMap.put("doRemoveAllowedAliasesForDistributionList", mDoRemoveAllowedAliasesForDistributionListHandler);
    papiHandlerProviderMap.put("doRemoveAllowedAliasesForAccount", mDoRemoveAllowedAliasesForAccountHandler);
    // The key getAllowDelegatedAddress reverses the word order of GetAllowAddressDelegatedHandler.
    papiHandlerProviderMap.put("getAllowDelegatedAddress", mGetAllowAddressDelegatedHandler);
    papiHandlerProviderMap.put("getDelegatedAliasAddress", mGetDelegatedAliasAddressHandler);
    papiHandlerProviderMap.put("getAllServicesStatus", mGetAllServicesStatusHandler);
    // Two operation-log keys follow, one for the full log and one for unfinished operations, each
    // backed by its own handler.
    papiHandlerProviderMap.put("getOperationLog", mGetOperationLogHandler);
    papiHandlerProviderMap.put("getUnfinishedOperationLog", mGetUnfinishedOperationLogHandler);
    // Registered as parallelRequest, without the do prefix and Handler suffix of
    // DoHandleParallelRequestsHandler.
    papiHandlerProviderMap.put("parallelRequest", mDoHandleParallelRequestsHandler);
    papiHandlerProviderMap.put("doDeployClientZimlet", mDoDeployClientZimletHandler);
    papiHandlerProviderMap.put("doExecAcceptanceTests", mDoExecAcceptanceTestsHandler);
    papiHandlerProviderMap.put("getClassLoaderStatus", mGetClassLoaderStatus);
    // Registered under the bare key hazelcast, although its field is declared before several
    // handlers that are put earlier; the put order here, not the field order, decides registration
    // order.
    papiHandlerProviderMap.put("hazelcast", mHazelcastHandler);
    // Last key registered. A new core command needs another put() here besides its field,
    // constructor parameter and assignment.
    papiHandlerProviderMap.put("doMimeView", mDoMimeViewHandler);

  }
}
