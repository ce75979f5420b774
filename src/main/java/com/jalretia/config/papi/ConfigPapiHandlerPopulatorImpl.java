/*
 * Fills the configuration module's handler map by binding request names to injected handlers. The
 * constructor stores the handlers it receives and asks the factory for five ConfigCommandHandler
 * instances, one per config type. populate then adds the shared handlers built for the CONFIG
 * module and its switches, followed by the module's own entries. Each call to populate registers
 * the same stored handler instances, so every map it fills shares them.
 */
package com.jalretia.config.papi;

import com.google.inject.Inject;
import com.jalretia.config.services.ConfigModuleSwitches;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.op.ModuleName;

public class ConfigPapiHandlerPopulatorImpl implements ConfigPapiHandlerPopulator
{
  private final CommonPapiHandlerPopulatorFactory     mCommonPapiHandlerPopulatorFactory;
  private final ConfigModuleSwitches                  mModuleSwitches;
  private final GetConfigurationHandler               mGetConfigurationHandler;
  private final SetConfigurationHandler               mSetConfigurationHandler;
  /**
   * The five ConfigCommandHandler fields hold the same class and differ only in the config type
   * given at creation.
   */
  private final ConfigCommandHandler                  mAccountConfigCommandHandler;
  private final ConfigCommandHandler                  mDomainConfigCommandHandler;
  private final ConfigCommandHandler                  mCosConfigCommandHandler;
  private final ConfigCommandHandler                  mGlobalConfigCommandHandler;
  private final InfoConfigCommandHandler              mInfoConfigCommandHandler;
  private final AddElementToCollectionAttributeHandler mAddElementToCollectionAttributeHandler;
  private final RemoveElementFromCollectionAttributeHandler mRemoveElementFromCollectionAttributeHandler;
  private final EditElementInCollectionAttributeHandler mEditElementInCollectionAttributeHandler;
  private final ConfigStatusHandler                   mConfigStatusHandler;
  private final ConfigCommandHandler                  mServerConfigCommandHandler;
  private final CleanConfigHandler                    mCleanConfigHandler;

  @Inject
  public ConfigPapiHandlerPopulatorImpl(CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
                                        ConfigModuleSwitches mobileModuleSwitches,
                                        ConfigCommandHandlerProvider configCommandHandlerProvider,
                                        GetConfigurationHandler getConfigurationHandler,
                                        SetConfigurationHandler setConfigurationHandler,
                                        InfoConfigCommandHandler infoConfigCommandHandler,
                                        AddElementToCollectionAttributeHandler addElementToCollectionAttributeHandler,
                                        RemoveElementFromCollectionAttributeHandler removeElementFromCollectionAttributeHandler,
                                        EditElementInCollectionAttributeHandler editElementInCollectionAttributeHandler,
                                        CleanConfigHandler cleanConfigHandler,
                                        ConfigStatusHandler configStatusHandler)
  {
    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mModuleSwitches = mobileModuleSwitches;
    mGetConfigurationHandler = getConfigurationHandler;
    mSetConfigurationHandler = setConfigurationHandler;
    mCleanConfigHandler = cleanConfigHandler;
    // Each create call yields a separate handler fixed to its type. The routes registered in
    // populate rely on this pairing, e.g. the "cos" route must reach the handler created for
    // ConfigType.cos.
    mAccountConfigCommandHandler = configCommandHandlerProvider.create(ConfigType.account);
    mDomainConfigCommandHandler = configCommandHandlerProvider.create(ConfigType.domain);
    mCosConfigCommandHandler = configCommandHandlerProvider.create(ConfigType.cos);
    mServerConfigCommandHandler = configCommandHandlerProvider.create(ConfigType.server);
    mGlobalConfigCommandHandler = configCommandHandlerProvider.create(ConfigType.global);
    mInfoConfigCommandHandler = infoConfigCommandHandler;
    mAddElementToCollectionAttributeHandler = addElementToCollectionAttributeHandler;
    mRemoveElementFromCollectionAttributeHandler = removeElementFromCollectionAttributeHandler;
    mEditElementInCollectionAttributeHandler = editElementInCollectionAttributeHandler;
    mConfigStatusHandler = configStatusHandler;
  }

  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap)
  {
    // Shared handlers come first, built from the CONFIG module name and the module switches. The
    // module-specific puts follow.
    papiHandlerProviderMap.populate(mCommonPapiHandlerPopulatorFactory.create(ModuleName.CONFIG,mModuleSwitches));
    papiHandlerProviderMap.put("getConfiguration", mGetConfigurationHandler);
    papiHandlerProviderMap.put("setConfiguration", mSetConfigurationHandler);
    // The object-type routes use the config type's name as the request name. For example, a
    // "domain" request with command get reads a domain's configuration through the domain handler.
    papiHandlerProviderMap.put("account", mAccountConfigCommandHandler);
    papiHandlerProviderMap.put("cos", mCosConfigCommandHandler);
    papiHandlerProviderMap.put("domain", mDomainConfigCommandHandler);
    papiHandlerProviderMap.put("server", mServerConfigCommandHandler);
    papiHandlerProviderMap.put("global", mGlobalConfigCommandHandler);
    papiHandlerProviderMap.put("info", mInfoConfigCommandHandler);
    // These three routes change a single element of a collection attribute rather than replacing
    // the whole value.
    papiHandlerProviderMap.put("addToAttribute", mAddElementToCollectionAttributeHandler);
    papiHandlerProviderMap.put("removeFromAttribute", mRemoveElementFromCollectionAttributeHandler);
    papiHandlerProviderMap.put("editAttributeElement", mEditElementInCollectionAttributeHandler);
    // The clean route queues a clean-up operation and replies with its id, and the status route
    // goes to the status handler.
    papiHandlerProviderMap.put("clean", mCleanConfigHandler);
    papiHandlerProviderMap.put("status", mConfigStatusHandler);
  }

}
