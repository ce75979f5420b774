/*
 * Registers the update module's request handlers in a PapiHandlerProviderMap under short command
 * names. All handlers arrive by constructor injection and are stored once, so every call to
 * populate registers the same instances. Reboot and shutdown reuse handlers from the core package
 * alongside this package's own handlers.
 */
package com.jalretia.update.papi;

import com.google.inject.Inject;
import com.jalretia.core.papi.DoRebootJalretiaHandler;
import com.jalretia.core.papi.DoShutdownJalretiaHandler;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.op.ModuleName;
import com.jalretia.update.services.UpdateModuleSwitches;

public class UpdatePapiHandlerPopulatorImpl implements UpdatePapiHandlerPopulator {
  private final CommonPapiHandlerPopulatorFactory mCommonPapiHandlerPopulatorFactory;
  private final UpdateModuleSwitches mModuleSwitches;
  private final DoReloadJalretiaHandler mDoReloadJalretiaHandler;
  private final DoDownloadUpdateHandler mDownloadUpdateHandler;
  private final DoStartUpdateHandler mUpdateStarterHandler;
  private final UpdateInfoHandler mUpdateInfoHandler;
  private final DoRebootJalretiaHandler mDoRebootJalretiaHandler;
  private final DoShutdownJalretiaHandler mDoShutdownJalretiaHandler;
  private final EnableUpdateModuleHandler mEnableUpdateModuleHandler;
  private final DoCheckUpdateHandler mDoCheckUpdateHandler;

  @Inject
  public UpdatePapiHandlerPopulatorImpl(
    CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
    UpdateModuleSwitches mobileModuleSwitches,
    DoReloadJalretiaHandler doReloadJalretiaHandler,
    DoDownloadUpdateHandler doDownloadUpdateHandler,
    DoStartUpdateHandler updateStarterHandler,
    UpdateInfoHandler updateInfoHandler,
    DoRebootJalretiaHandler doRebootJalretiaHandler,
    DoShutdownJalretiaHandler doShutdownJalretiaHandler,
    EnableUpdateModuleHandler enableUpdateModuleHandler,
    DoCheckUpdateHandler doCheckUpdateHandler
  ) {
    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mModuleSwitches = mobileModuleSwitches;
    mDoReloadJalretiaHandler = doReloadJalretiaHandler;
    mDownloadUpdateHandler = doDownloadUpdateHandler;
    mUpdateStarterHandler = updateStarterHandler;
    mUpdateInfoHandler = updateInfoHandler;
    mDoRebootJalretiaHandler = doRebootJalretiaHandler;
    mDoShutdownJalretiaHandler = doShutdownJalretiaHandler;
    mEnableUpdateModuleHandler = enableUpdateModuleHandler;
    mDoCheckUpdateHandler = doCheckUpdateHandler;
  }

  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap) {
    // The shared handlers built by the common factory for ModuleName.UPDATE, with this module's
    // switches, go in before the module-specific names below.
    papiHandlerProviderMap.populate(
            mCommonPapiHandlerPopulatorFactory.create(ModuleName.UPDATE, mModuleSwitches)
    );

    // "download" fetches an update, "start" switches to a local version, "info" reports status and
    // "enable" prepares the versioned jar layout, following the handlers registered for each.
    papiHandlerProviderMap.put(
            "download",
            mDownloadUpdateHandler
    );

    papiHandlerProviderMap.put(
            "start",
            mUpdateStarterHandler
    );

    papiHandlerProviderMap.put(
            "info",
            mUpdateInfoHandler
    );

    papiHandlerProviderMap.put(
            "enable",
            mEnableUpdateModuleHandler
    );

    // Of these three, the reload handler refuses delegated admins and needs the extension
    // controller's permission.
    papiHandlerProviderMap.put(
            "reload",
            mDoReloadJalretiaHandler
    );
    papiHandlerProviderMap.put(
            "reboot",
            mDoRebootJalretiaHandler
    );
    papiHandlerProviderMap.put(
            "shutdown",
            mDoShutdownJalretiaHandler
    );

    // This key is camel case, unlike the other command names.
    papiHandlerProviderMap.put(
            "doCheckUpdate",
            mDoCheckUpdateHandler
    );
  }
}
