/*
 * Builds the module's service switches once, as a Guice singleton. Each service is wrapped in a
 * named SimpleServiceSwitch, some with a start condition, and then in a mandatory or unnecessary
 * wrapper. All six wrapped switches are joined under one aggregator named "module", which
 * getModuleSwitch returns. getSwitches lists the aggregator and four of its children; the
 * config-listener and local-store-cache switches are reached only through the aggregator. The
 * other getters return the same instances held in the fields, so callers share those switches with
 * the aggregator.
 */
package com.jalretia.powerstore.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.IsModuleLicensedSwitchConditionFactory;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.op.ModuleName;
import com.jalretia.powerstore.LocalStoreCache;
import com.jalretia.powerstore.MoveOperationService;
import com.jalretia.powerstore.index.listener.ConfigListenerService;

import java.util.Arrays;
import java.util.List;

@Singleton
public class PowerstoreModuleSwitchesImpl implements PowerstoreModuleSwitches {

  private final ServiceSwitch                  mModuleSwitch;
  private final ServiceSwitch                  mPowerstoreLogSwitch;
  private final ServiceSwitch                  mMoveOperationSwitch;
  private final ServiceSwitch                  mOverrideZimbraStoreManagerSwitch;
  private final UnnecessaryServiceSwitch       mIndexerManagerServiceSwitch;
  private final DisableIndexingCondition       mDisableIndexingCondition;

  @Inject
  public PowerstoreModuleSwitchesImpl(
    DisableIndexingCondition disableIndexingCondition,
    PowerstoreLogService powerstoreLogService,
    OverrideZimbraStoreManagerService overrideZimbraStoreManagerService,
    MoveOperationService moveOperationService,
    LocalStoreCache localStoreCache,
    IndexerManagerService indexerManagerService,
    IsModuleLicensedSwitchConditionFactory isModuleLicensedSwitchConditionFactory,
    ConfigListenerService configListenerService
  )
  {
    mDisableIndexingCondition = disableIndexingCondition;
    mPowerstoreLogSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("powerstore-log", powerstoreLogService)
    );

    // This switch carries a license condition, built by the injected factory for the POWERSTORE
    // module name.
    mOverrideZimbraStoreManagerSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch(
        "store-manager-service",
        isModuleLicensedSwitchConditionFactory.create(ModuleName.POWERSTORE),
        overrideZimbraStoreManagerService
      )
    );

    mMoveOperationSwitch = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("schedule-move-operation", moveOperationService)
    );

    MandatoryServiceSwitch localStoreCacheService = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("local-store-cache", localStoreCache)
    );

    // The disable-indexing condition is this switch's condition; switches built without a
    // condition argument use the two-argument SimpleServiceSwitch form.
    mIndexerManagerServiceSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("indexer-manager", mDisableIndexingCondition, indexerManagerService)
    );

    // The children are passed in this order: log, config listener, local store cache, store
    // manager, move operation, indexer manager.
    mModuleSwitch = new ServiceSwitchAggregator(
      "module",
      mPowerstoreLogSwitch,
      new MandatoryServiceSwitch(new SimpleServiceSwitch("config-listener", configListenerService)),
      localStoreCacheService,
      mOverrideZimbraStoreManagerSwitch,
      mMoveOperationSwitch,
      mIndexerManagerServiceSwitch
    );
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // Each call builds a new fixed-size list holding the same switch instances as the fields.
    return Arrays.asList(
      mModuleSwitch,
      mPowerstoreLogSwitch,
      mOverrideZimbraStoreManagerSwitch,
      mMoveOperationSwitch,
      mIndexerManagerServiceSwitch
    );
  }

  @Override
  public ServiceSwitch getModuleSwitch()
  {
    return mModuleSwitch;
  }

  @Override
  public String getModuleName()
  {
    return "ZxPowerstore";
  }

  @Override
  public ServiceSwitch getMoveOperationSwitch()
  {
    return mMoveOperationSwitch;
  }

  @Override
  public ServiceSwitch getOverrideZimbraStoreManagerSwitch()
  {
    return mOverrideZimbraStoreManagerSwitch;
  }

  @Override
  public ServiceSwitch getIndexerManagerSwitch()
  {
    return mIndexerManagerServiceSwitch;
  }
}
