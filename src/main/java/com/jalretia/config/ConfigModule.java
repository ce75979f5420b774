/*
 * Guice singleton that plugs the configuration module, exposed under MODULE_NAME, into the host's
 * module interface. The constructor fills a handler map through the injected populator, and both
 * handler accessors expose that same map. Starting in server mode hands off to the module starter,
 * and stopping turns the module switch off. Console start and license changes do nothing.
 */
package com.jalretia.config;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.config.papi.ConfigPapiHandlerPopulator;
import com.jalretia.config.properties.ConfigProperties;
import com.jalretia.config.services.ConfigModuleSwitches;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.PapiHandlerProvider;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.ConfigModuleStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;

import org.jetbrains.annotations.NotNull;

@Singleton
public class ConfigModule implements ZEModule
{
  public static final String MODULE_NAME = "ZxConfig";
  private final ConfigModuleSwitches mModuleSwitches;
  private final ConfigModuleStarter mConfigModuleStarter;
  private final ConfigProperties    mConfigProperties;

  @Inject
  public ConfigModule(ConfigModuleSwitches moduleSwitches,
                      ConfigModuleStarter configModuleStarter,
                      ConfigPapiHandlerPopulator mobilePapiHandlerPopulator,
                      ConfigProperties configProperties)
  {
    mModuleSwitches = moduleSwitches;
    mConfigModuleStarter = configModuleStarter;
    mConfigProperties = configProperties;
    // This works although the map field is declared further down: field initializers run before
    // the constructor body, so the map already exists when the populator fills it.
    mobilePapiHandlerPopulator.populate(mPapiHandlerProviderMap);
    ZELog.core.debug("Creating Config Module");
  }

  @Override
  public @NotNull PapiHandlerProvider getHandlerFactory()
  {
    return mPapiHandlerProviderMap;
  }


  /**
   * One map instance, returned by getHandlerFactory and getHandlerProvider alike.
   */
  private final PapiHandlerProviderMap mPapiHandlerProviderMap = new PapiHandlerProviderMap();

  @Override
  public String getLoggerName()
  {
    return "Config Module";
  }

  @Override
  public void startServerMode()
    throws ZxError
  {
    mConfigModuleStarter.start();
  }

  @Override
  public void startConsoleMode()
    throws ZxError
  {

  }

  @Override
  public void stop()
    throws ZxError
  {
    mModuleSwitches.getModuleSwitch().turnOff();
  }

  @Override
  public void licenseChanged()
  {

  }

  @Override
  public boolean isEnabledOnMigMode()
  {
    // Both capability flags are fixed to false for this module.
    return false;
  }

  @Override
  public boolean allowDelegatedAdmin()
  {
    return false;
  }

  @Override
  public @NotNull String getModuleName()
  {
    return MODULE_NAME;
  }

  @Override
  public PapiHandlerProviderMap getHandlerProvider()
  {
    return mPapiHandlerProviderMap;
  }

  @Override
  @Deprecated
  public ConfigProperties getModuleProperties()
  {
    return mConfigProperties;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider()
  {
    return mModuleSwitches;
  }
}
