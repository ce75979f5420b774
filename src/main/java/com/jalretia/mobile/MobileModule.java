/*
 * Wires the mobile module into the host. The injected constructor fills the module's properties
 * and its PAPI handler map. Server start launches the module only when its properties enable it at
 * startup, stop turns its service switch off, and link requests are handed to the injected link
 * handler. Both handler accessors return one shared map, and the switch provider and properties
 * are the injected instances themselves.
 */
package com.jalretia.mobile;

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
import com.jalretia.lib.switches.MobileModuleStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.mobile.papi.MobilePapiHandlerPopulator;
import com.jalretia.mobile.properties.MobileProperties;
import com.jalretia.mobile.properties.MobilePropertyPopulator;
import com.jalretia.mobile.services.MobileModuleSwitches;

import org.jetbrains.annotations.NotNull;

/**
 * Guice builds one instance per injector, so every caller shares the handler map filled in the
 * constructor.
 */
@Singleton
public class MobileModule implements ZEModule, ZELinkAPI {

  public static final  String MODULE_NAME           = "ZxMobile";
  private final MobileProperties          mMobileProperties;
  private final MobileModuleSwitches      mModuleSwitches;
  private final MobileModuleStarter mMobileModuleStarter;
  private final ZxLinkMobileHandler       mZxLinkMobileHandler;

  @Inject
  public MobileModule(
      MobileModuleSwitches moduleSwitches,
      MobileProperties mobileProperties,
      MobilePropertyPopulator mobilePropertyPopulator,
      MobileModuleStarter mobileModuleStarter,
      MobilePapiHandlerPopulator mobilePapiHandlerPopulator,
      ZxLinkMobileHandler zxLinkMobileHandler
  )
  {
    mZxLinkMobileHandler = zxLinkMobileHandler;
    mMobileModuleStarter = mobileModuleStarter;
    mModuleSwitches = moduleSwitches;
    mMobileProperties = mobileProperties;
    // Properties are populated here, before any start call can read isModuleEnabledOnStartup.
    mMobileProperties.populate(mobilePropertyPopulator);
    // The handler map is declared below the constructor, but Java runs field initializers before
    // the constructor body, so it is already a non-null empty map at this point.
    mobilePapiHandlerPopulator.populate(mPapiHandlerProviderMap);
    ZELog.core.debug("Creating Mobile Module");
  }

  @NotNull
  @Override
  public PapiHandlerProvider getHandlerFactory() {
    // Returns the same map object as getHandlerProvider.
    return mPapiHandlerProviderMap;
  }

  private final PapiHandlerProviderMap mPapiHandlerProviderMap = new PapiHandlerProviderMap();

  @Override
  public String getLoggerName() {
    return "Mobile Module";
  }

  @Override
  public void startServerMode() throws ZxError {
    // When the startup flag is false, nothing is started here.
    if (mMobileProperties.isModuleEnabledOnStartup()) {
      mMobileModuleStarter.start();
    }
  }

  @Override
  public void startConsoleMode() throws ZxError {

  }

  @Override
  public void stop() throws ZxError {
    // Turns the switch off whether or not startServerMode started the module.
    mModuleSwitches.getModuleSwitch().turnOff();
  }

  @Override
  public void licenseChanged() {

  }

  @Override
  public boolean isEnabledOnMigMode() {
    return false;
  }

  @Override
  public boolean allowDelegatedAdmin() {
    return true;
  }

  @NotNull
  @Override
  public String getModuleName() {
    return MODULE_NAME;
  }

  @Override
  public void execZxLink(ZELinkStream stream, JSONObject request) throws Exception {
    mZxLinkMobileHandler.execZxLink(stream, request);
  }

  @Override
  public PapiHandlerProviderMap getHandlerProvider() {
    return mPapiHandlerProviderMap;
  }


  @Override
  public MobileProperties getModuleProperties() {
    return mMobileProperties;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider() {
    return mModuleSwitches;
  }
}
