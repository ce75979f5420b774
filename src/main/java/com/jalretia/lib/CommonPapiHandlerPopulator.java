/*
 * Fills a PapiHandlerProviderMap with the eight command handlers that every module shares. The
 * four service commands work through the module's ServiceSwitchProvider. The four operation
 * commands work through the OperationManager. The module name and switch provider arrive as
 * factory arguments, while the OperationManager comes from the injector, so each module gets its
 * own populator over the same manager. populate only adds entries, and the caller supplies the map
 * and then looks handlers up in it by command name.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.common.papi.DoRestartServiceHandler;
import com.jalretia.common.papi.DoStartServiceHandler;
import com.jalretia.common.papi.DoStopAllOperationsHandler;
import com.jalretia.common.papi.DoStopOperationHandler;
import com.jalretia.common.papi.DoStopServiceHandler;
import com.jalretia.common.papi.GetFeedbackHandler;
import com.jalretia.common.papi.GetOperationHandler;
import com.jalretia.common.papi.GetServicesHandler;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationManager;

/**
 * Registers the service and operation commands every module answers, for one module and its
 * switches.
 */
public class CommonPapiHandlerPopulator implements PapiHandlerPopulator
{
  private final ModuleName            mModuleName;
  private final ServiceSwitchProvider mServiceSwitchProvider;
  private final OperationManager      mOperationManager;

  @Inject
  public CommonPapiHandlerPopulator(
    OperationManager operationManager,
    @Assisted ModuleName moduleName,
    @Assisted ServiceSwitchProvider serviceSwitchProvider
  )
  {
    mOperationManager = operationManager;
    mModuleName = moduleName;
    mServiceSwitchProvider = serviceSwitchProvider;
  }

  @Override
  public void populate(PapiHandlerProviderMap providerMap)
  {
    // Each populate call creates fresh handler objects, and each handler holds only the switch
    // provider or operation manager it needs.
    providerMap.put("getServices", new GetServicesHandler(mServiceSwitchProvider));
    providerMap.put("doStartService", new DoStartServiceHandler(mServiceSwitchProvider));
    providerMap.put("doStopService", new DoStopServiceHandler(mServiceSwitchProvider));
    providerMap.put("doRestartService", new DoRestartServiceHandler(mServiceSwitchProvider));
    providerMap.put("getOperation", new GetOperationHandler(mOperationManager));
    providerMap.put("doStopOperation", new DoStopOperationHandler(mOperationManager));
    // Stop-all is the only handler that also gets the module name alongside the manager.
    providerMap.put("doStopAllOperations", new DoStopAllOperationsHandler(mModuleName, mOperationManager));
    providerMap.put("getFeedback", new GetFeedbackHandler(mOperationManager));
  }
}
