/*
 * Builds the config module's service switches once, since the class is a singleton. Each of the
 * four injected services is wrapped in a named SimpleServiceSwitch. The Hazelcast and clean-config
 * cron switches are wrapped as mandatory, and the properties migrator and Hazelcast backup cron
 * switches as unnecessary. All four are grouped under an aggregator named "module". getSwitches
 * exposes that aggregator together with the Hazelcast switch on its own, and getModuleSwitch
 * returns the aggregator alone.
 */
package com.jalretia.config.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.hazelcast.HazelcastBackupCronService;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;

import java.util.Arrays;
import java.util.List;

@Singleton
public class ConfigModuleSwitchesImpl implements ConfigModuleSwitches {

  /**
   * Aggregate of all four switches; it is returned by getModuleSwitch and listed first by
   * getSwitches.
   */
  private final ServiceSwitchAggregator mModuleSwitch;
  /**
   * Kept as a field so getSwitches can list it separately; it is the same object that is also
   * inside the aggregator.
   */
  private final ServiceSwitch           mHazelCastService;

  @Inject
  public ConfigModuleSwitchesImpl(
      final HazelcastService hazelCastService,
      final PropertiesMigrator propertiesMigrator,
      final CleanConfigCronService cleanConfigCronService,
      final HazelcastBackupCronService hazelcastBackupService
  ) {
    final ServiceSwitch propertiesMigratorSwitch =
        new UnnecessaryServiceSwitch(
            new SimpleServiceSwitch("migrate-properties", propertiesMigrator));
    mHazelCastService = new MandatoryServiceSwitch(
        new SimpleServiceSwitch("hazelcast", hazelCastService)
    );

    final MandatoryServiceSwitch cleanConfigCronServiceSwtich = new MandatoryServiceSwitch(
        new SimpleServiceSwitch("CleanConfigCronService", cleanConfigCronService)
    );
    final ServiceSwitch backupCronServiceSwitch =
        new UnnecessaryServiceSwitch(
            new SimpleServiceSwitch("HazelcastBackupCronService", hazelcastBackupService)
        );

    // Children are passed in this fixed order: properties migrator, Hazelcast, clean-config cron,
    // Hazelcast backup cron.
    mModuleSwitch = new ServiceSwitchAggregator(
        "module",
        propertiesMigratorSwitch,
        mHazelCastService,
        cleanConfigCronServiceSwtich,
        backupCronServiceSwitch
    );
  }

  @Override
  public List<ServiceSwitch> getSwitches() {
    // Two entries: the whole-module aggregator, then the Hazelcast switch, which the aggregator
    // also contains.
    return Arrays.asList(mModuleSwitch, mHazelCastService);
  }

  @Override
  public ServiceSwitch getModuleSwitch() {
    return mModuleSwitch;
  }

  @Override
  public String getModuleName() {
    // The module name reported here is "ZxConfig", not the ModuleName constant used elsewhere in
    // the module.
    return "ZxConfig";
  }
}
