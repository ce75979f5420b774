/*
 * Registers the mobile module's API actions in a PapiHandlerProviderMap under the string names
 * that callers send. The constructor only stores the injected handler instances. populate then
 * adds the common handlers built by CommonPapiHandlerPopulatorFactory for ModuleName.MOBILE,
 * followed by one put per mobile handler. Each mobile handler has a field, a constructor
 * parameter, an assignment and a put call, and all four must be kept in step when an action is
 * added or removed.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.mobile.services.MobileModuleSwitches;
import com.jalretia.op.ModuleName;

public class MobilePapiHandlerPopulatorImpl implements MobilePapiHandlerPopulator {

  /**
   * Used only in populate, where it builds the common handler set for the mobile module.
   */
  private final CommonPapiHandlerPopulatorFactory mCommonPapiHandlerPopulatorFactory;
  /**
   * Passed unchanged to the common factory. The mobile puts below never consult it, so every
   * mobile action is registered whatever the switches say.
   */
  private final MobileModuleSwitches              mModuleSwitches;
  /**
   * Each handler field is assigned once in the constructor and read only in populate. The map
   * receives these same instances, not new ones.
   */
  private final GetDeviceListHandler              mGetDeviceListHandler;
  private final GetDeviceInfoHandler              mGetDeviceInfoHandler;
  private final DoResetAccountHandler             mDoResetAccountHandler;
  private final DoResetDeviceHandler              mDoResetDeviceHandler;
  private final GetAllDevicesHandler              mGetAllDevicesHandler;
  private final GetDeviceStatisticsHandler        mGetDeviceStatisticsHandler;
  private final DoRemoveDeviceHandler             mDoRemoveDeviceHandler;
  private final GetLoggerListHandler              mGetLoggerListHandler;
  private final DoRemoveLoggerHandler             mDoRemoveLoggerHandler;
  private final DoAddAccountLoggerHandler         mDoAddAccountLoggerHandler;
  private final GetUserDeviceInfoHandler          mGetUserDeviceInfoHandler;
  private final GetIsHandleRegisteredHandler      mGetIsHandleRegisteredHandler;
  private final DoUpdateApplicationsHandler       mDoUpdateApplicationsHandler;
  private final SetProvisioningHandler            mSetProvisioningHandler;
  private final GetProvisioningHandler            mGetProvisioningHandler;
  private final DoAddEASFilterHandler             mDoAddEASFilterHandler;
  private final GetAllEASFiltersHandler           mGetAllEASFiltersHandler;
  private final DoDeleteEASFilterHandler          mDoDeleteEASFilterHandler;
  private final DoMoveEASFilterHandler            mDoMoveEASFilterHandler;
  private final DoSetAccountMobilePasswordHandler mDoSetAccountMobilePasswordHandler;
  private final GetAccountMobilePasswordHandler   mGetAccountMobilePasswordHandler;
  private final DoUnsetAccountMobilePasswordHandler mDoUnsetAccountMobilePasswordHandler;
  private final DoSimulateSyncHandler             mDoSimulateSyncHandler;
  private final DoSuspendDeviceSyncHandler        mDoSuspendDeviceSyncHandler;
  private final DoResumeDeviceSyncHandler         mDoResumeDeviceSyncHandler;
  private final DoWipeDeviceHandler               mDoWipeDeviceHandler;

  @Inject public MobilePapiHandlerPopulatorImpl(
      CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
      MobileModuleSwitches mobileModuleSwitches,
      GetDeviceListHandler getDeviceListHandler,
      GetDeviceInfoHandler getDeviceInfoHandler,
      DoResetAccountHandler doResetAccountHandler,
      DoResetDeviceHandler doResetDeviceHandler,
      GetAllDevicesHandler getAllDevicesHandler,
      GetDeviceStatisticsHandler getDeviceStatisticsHandler,
      DoRemoveDeviceHandler doRemoveDeviceHandler,
      GetLoggerListHandler getLoggerListHandler,
      DoRemoveLoggerHandler doRemoveLoggerHandler,
      DoAddAccountLoggerHandler doAddAccountLoggerHandler,
      GetUserDeviceInfoHandler getUserDeviceInfoHandler,
      GetIsHandleRegisteredHandler getIsHandleRegisteredHandler,
      DoUpdateApplicationsHandler doUpdateApplicationsHandler,
      SetProvisioningHandler setProvisioningHandler,
      GetProvisioningHandler getProvisioningHandler,
      DoAddEASFilterHandler doAddEASFilterHandler,
      GetAllEASFiltersHandler getAllEASFiltersHandler,
      DoDeleteEASFilterHandler doDeleteEASFilterHandler,
      DoMoveEASFilterHandler doMoveEASFilterHandler,
      DoSetAccountMobilePasswordHandler doSetAccountMobilePasswordHandler,
      GetAccountMobilePasswordHandler getAccountMobilePasswordHandler,
      DoUnsetAccountMobilePasswordHandler doUnsetAccountMobilePasswordHandler,
      DoSimulateSyncHandler doSimulateSyncHandler,
      DoSuspendDeviceSyncHandler doSuspendDeviceSyncHandler,
      DoResumeDeviceSyncHandler doResumeDeviceSyncHandler,
      DoWipeDeviceHandler doWipeDeviceHandler ) {

    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mModuleSwitches = mobileModuleSwitches;
    mGetDeviceListHandler = getDeviceListHandler;
    mGetDeviceInfoHandler = getDeviceInfoHandler;
    mDoResetAccountHandler = doResetAccountHandler;
    mDoResetDeviceHandler = doResetDeviceHandler;
    mGetAllDevicesHandler = getAllDevicesHandler;
    mGetDeviceStatisticsHandler = getDeviceStatisticsHandler;
    mDoRemoveDeviceHandler = doRemoveDeviceHandler;
    mGetLoggerListHandler = getLoggerListHandler;
    mDoRemoveLoggerHandler = doRemoveLoggerHandler;
    mDoAddAccountLoggerHandler = doAddAccountLoggerHandler;
    mGetUserDeviceInfoHandler = getUserDeviceInfoHandler;
    mGetIsHandleRegisteredHandler = getIsHandleRegisteredHandler;
    mDoUpdateApplicationsHandler = doUpdateApplicationsHandler;
    mSetProvisioningHandler = setProvisioningHandler;
    mGetProvisioningHandler = getProvisioningHandler;
    mDoAddEASFilterHandler = doAddEASFilterHandler;
    mGetAllEASFiltersHandler = getAllEASFiltersHandler;
    mDoDeleteEASFilterHandler = doDeleteEASFilterHandler;
    mDoMoveEASFilterHandler = doMoveEASFilterHandler;
    mDoSetAccountMobilePasswordHandler = doSetAccountMobilePasswordHandler;
    mGetAccountMobilePasswordHandler = getAccountMobilePasswordHandler;
    mDoUnsetAccountMobilePasswordHandler = doUnsetAccountMobilePasswordHandler;
    mDoSimulateSyncHandler = doSimulateSyncHandler;
    mDoSuspendDeviceSyncHandler = doSuspendDeviceSyncHandler;
    mDoResumeDeviceSyncHandler = doResumeDeviceSyncHandler;
    mDoWipeDeviceHandler = doWipeDeviceHandler;
  }

  /**
   * Common handlers go in first, then the mobile actions. Callers address each action by its
   * string key, and several keys differ from their class names.
   */
  @Override public void populate( PapiHandlerProviderMap papiHandlerProviderMap ) {
    //Common
    papiHandlerProviderMap.populate(
        mCommonPapiHandlerPopulatorFactory.create(
            ModuleName.MOBILE, mModuleSwitches
        )
    );

    papiHandlerProviderMap.put( "getDeviceList", mGetDeviceListHandler );
    papiHandlerProviderMap.put( "getDeviceInfo", mGetDeviceInfoHandler );
    papiHandlerProviderMap.put( "doResetAccount", mDoResetAccountHandler );
    papiHandlerProviderMap.put( "doResetDevice", mDoResetDeviceHandler );
    papiHandlerProviderMap.put( "getAllDevices", mGetAllDevicesHandler );
    papiHandlerProviderMap.put( "getDeviceStatistics", mGetDeviceStatisticsHandler );
    papiHandlerProviderMap.put( "doRemoveDevice", mDoRemoveDeviceHandler );
    papiHandlerProviderMap.put( "getLoggerList", mGetLoggerListHandler );
    papiHandlerProviderMap.put( "doRemoveLogger", mDoRemoveLoggerHandler );
    papiHandlerProviderMap.put( "doAddAccountLogger", mDoAddAccountLoggerHandler );
    papiHandlerProviderMap.put( "getUserDeviceInfo", mGetUserDeviceInfoHandler );
    // These two keys drop the class-name prefix: isHandleRegistered maps to
    // GetIsHandleRegisteredHandler and updateApplications maps to DoUpdateApplicationsHandler.
    papiHandlerProviderMap.put( "isHandleRegistered", mGetIsHandleRegisteredHandler );
    papiHandlerProviderMap.put( "updateApplications", mDoUpdateApplicationsHandler );
    // setProvisioning reaches SetProvisioningHandler, which writes one mobile policy attribute to
    // a COS or an account.
    papiHandlerProviderMap.put( "setProvisioning", mSetProvisioningHandler );
    papiHandlerProviderMap.put( "getProvisioning", mGetProvisioningHandler );
    papiHandlerProviderMap.put( "doAddEASFilter", mDoAddEASFilterHandler );
    papiHandlerProviderMap.put( "getAllEASFilters", mGetAllEASFiltersHandler );
    papiHandlerProviderMap.put( "doDeleteEASFilter", mDoDeleteEASFilterHandler );
    papiHandlerProviderMap.put( "doMoveEASFilter", mDoMoveEASFilterHandler );
    // The three password actions are registered without the Do prefix of their handler classes.
    // The key is therefore setAccountMobilePassword, not doSetAccountMobilePassword.
    papiHandlerProviderMap.put(
        "setAccountMobilePassword", mDoSetAccountMobilePasswordHandler );
    papiHandlerProviderMap.put(
        "getAccountMobilePassword", mGetAccountMobilePasswordHandler );
    papiHandlerProviderMap.put(
        "unsetAccountMobilePassword", mDoUnsetAccountMobilePasswordHandler );
    // The last four keys keep the do prefix that matches their handler classes.
    papiHandlerProviderMap.put( "doSimulateSync", mDoSimulateSyncHandler );
    papiHandlerProviderMap.put( "doSuspendDeviceSync", mDoSuspendDeviceSyncHandler );
    papiHandlerProviderMap.put( "doResumeDeviceSync", mDoResumeDeviceSyncHandler );
    papiHandlerProviderMap.put( "doWipeDevice", mDoWipeDeviceHandler );
  }
}
