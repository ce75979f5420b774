/*
 * Registers the update feature as a module. Construction fills the PAPI handler map that both
 * handler accessors return, startServerMode hands off to UpdateModuleStarter, and stop turns the
 * module switch off. Console mode and license changes do nothing, the module is off in mig mode
 * and does not allow delegated admins, and every ZxLink action is rejected.
 */
package com.jalretia.update;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.PapiHandlerProvider;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.UpdateModuleStarter;
import com.jalretia.update.papi.UpdatePapiHandlerPopulator;
import com.jalretia.update.services.UpdateModuleSwitches;

import org.jetbrains.annotations.NotNull;

@Singleton
public class UpdateModule implements ZEModule, ZELinkAPI
{
  public static final String MODULE_NAME = "ZxUpdate";
  private final UpdateModuleSwitches mModuleSwitches;
  private final UpdateModuleStarter mUpdateModuleStarter;

  @Inject
  public UpdateModule(
      UpdateModuleSwitches moduleSwitches,
      UpdateModuleStarter updateModuleStarter,
      UpdatePapiHandlerPopulator updatePapiHandlerPopulator
  )
  {
    mUpdateModuleStarter = updateModuleStarter;
    mModuleSwitches = moduleSwitches;
    // The map field is declared further down, but field initializers run before the constructor
    // body, so the map already exists when it is populated here.
    updatePapiHandlerPopulator.populate(mPapiHandlerProviderMap);
    ZELog.core.debug("Creating Update Module");
  }

  @Override
  @NotNull
  public PapiHandlerProvider getHandlerFactory()
  {
    return mPapiHandlerProviderMap;
  }

  /**
   * Shared by getHandlerFactory and getHandlerProvider, so handlers registered by the populator
   * are visible through both.
   */
  private final PapiHandlerProviderMap mPapiHandlerProviderMap = new PapiHandlerProviderMap();

  @Override
  public String getLoggerName()
  {
    return "Update Module";
  }

  @Override
  public void startServerMode() throws ZxError
  {
    mUpdateModuleStarter.start();
  }

  @Override
  public void startConsoleMode() throws ZxError
  {
    //Nop
  }

  @Override
  public void stop() throws ZxError
  {
    // Turns off the switch of the same switches object that getSwitchProvider returns.
    mModuleSwitches.getModuleSwitch().turnOff();
  }

  @Override
  public void licenseChanged()
  {
    //Nop
  }

  @Override
  public boolean isEnabledOnMigMode()
  {
    return false;
  }

  @Override
  public boolean allowDelegatedAdmin()
  {
    return false;
  }

  @Override
  @NotNull
  public String getModuleName()
  {
    return MODULE_NAME;
  }

  @Override
  public void execZxLink(ZELinkStream stream, JSONObject request) throws Exception {
    final String action = request.getString("action");
    // The switch has no cases, so every action, whatever its name, ends in an
    // UnsupportedOperationException that carries the action name.
    switch(action) {
      default:
        throw new UnsupportedOperationException(action);
    }
  }

  @Override
  public PapiHandlerProviderMap getHandlerProvider()
  {
    return mPapiHandlerProviderMap;
  }

  @Override
  public UpdateProperties getModuleProperties()
  {
    return null;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider() {
    return mModuleSwitches;
  }
}
