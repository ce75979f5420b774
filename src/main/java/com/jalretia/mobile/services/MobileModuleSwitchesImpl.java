/*
 * Builds the mobile module's service switches and ties them under one aggregator named "module",
 * gated by OseOrNeWithMobileOverridden. Most child switches share a SwitchConditionProxy whose
 * condition is set to "the module switch is enabled" only after the aggregator exists, since the
 * children must be created before the aggregator can hold them. The migration switch is built
 * without that proxy. Only the module, ActiveSync and autodiscover switches are exposed through
 * getSwitches.
 */
package com.jalretia.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.SwitchConditionProxy;
import com.jalretia.lib.switches.SwitchEnabledCondition;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.mobile.services.eas.EasMailboxCounterService;
import com.jalretia.mobile.v2.engine.notifier.ChangesCollector;
import com.jalretia.mobile.v2.engine.notifier.ChangesPublisher;
import com.jalretia.mobile.v2.engine.syncstate.migration.MobileMigrationListener;

import java.util.Arrays;
import java.util.List;

@Singleton
public class MobileModuleSwitchesImpl implements MobileModuleSwitches
{
  private final ServiceSwitchAggregator                      mModuleSwitch;
  private final MandatoryServiceSwitch mActiveSyncSwitch;
  private final MandatoryServiceSwitch mPingChangeCollector;
  private final MandatoryServiceSwitch mPingChangesPublisher;
  private final UnnecessaryServiceSwitch  mAutodiscoverSwitch;
  private final UnnecessaryServiceSwitch  mUserSoapSwitch;
  private final MandatoryServiceSwitch mMobileMigrationSwitch;
  private final UnnecessaryServiceSwitch  mMobileActiEasMailboxCounter;

  @Inject
  public MobileModuleSwitchesImpl(
      ActiveSyncService                      activeSyncService,
      AutodiscoverService                    autodiscoverService,
      MobileSoapService mobileSoapService,
      OseOrNeWithMobileOverridden            oseOrNeWithMobileOverridden,
      ChangesCollector                       changesCollector,
      ChangesPublisher                       changesPublisher,
      MobileMigrationListener                mobileMigrationListener,
      EasMailboxCounterService mobileActiEasMailboxCounter)
  {
    // Created without a condition and shared by the switches below; it gets its condition at the
    // end of the constructor, once mModuleSwitch exists.
    final SwitchConditionProxy conditionProxy = new SwitchConditionProxy();

    mActiveSyncSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch(
            "activesync",
            conditionProxy,
            activeSyncService)
    );

    mPingChangeCollector = new MandatoryServiceSwitch(new SimpleServiceSwitch(
            "ping-changes-collector",
            conditionProxy,
            changesCollector)
    );

    mPingChangesPublisher = new MandatoryServiceSwitch(new SimpleServiceSwitch(
            "ping-changes-publisher",
            conditionProxy,
            changesPublisher)
    );

    mUserSoapSwitch = new UnnecessaryServiceSwitch(new SimpleServiceSwitch("soap-userside", conditionProxy, mobileSoapService));

    mAutodiscoverSwitch = new UnnecessaryServiceSwitch(new SimpleServiceSwitch(
        "autodiscover",
        conditionProxy,
        autodiscoverService
    ));

    // The only child built without conditionProxy, so it does not depend on the module switch's
    // enabled state.
    mMobileMigrationSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch(
        "syncstate-migration",
        mobileMigrationListener)
    );

    mMobileActiEasMailboxCounter = new UnnecessaryServiceSwitch(
        new SimpleServiceSwitch("eas-counter", conditionProxy, mobileActiEasMailboxCounter));

    // The aggregator holds the children in this order, with migration first.
    mModuleSwitch = new ServiceSwitchAggregator(
        "module",
        oseOrNeWithMobileOverridden,
        mMobileMigrationSwitch,
        mActiveSyncSwitch,
        mPingChangeCollector,
        mPingChangesPublisher,
        mAutodiscoverSwitch,
        mUserSoapSwitch,
        mMobileActiEasMailboxCounter
    );

    // Completes the cycle: children consult the proxy, the proxy consults the aggregator, and the
    // aggregator owns the children.
    conditionProxy.setCondition(new SwitchEnabledCondition(mModuleSwitch));
  }

  /**
   * Returns three of the eight switches; the collectors, publisher, SOAP, migration and counter
   * switches are reachable only through the module aggregator.
   */
  @Override
  public List<ServiceSwitch> getSwitches()
  {
    return Arrays.asList(
        mModuleSwitch,
        mActiveSyncSwitch,
        mAutodiscoverSwitch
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
    return "ZxMobile";
  }

  @Override
  public MandatoryServiceSwitch getActiveSyncSwitch()
  {
    return mActiveSyncSwitch;
  }
}
