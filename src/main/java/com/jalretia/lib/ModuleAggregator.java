/*
 * Starts, registers and stops the modules handed over by the module provider, in either console or
 * server mode. Both start methods walk the same module list in order: each module is started, then
 * registered as a public API, and also as a link API when it implements ZELinkAPI. A module that
 * throws ZxError while starting is reported to the notifier under the core group, and the loop
 * goes on with the next module. The stop method walks the list backwards and reports stop failures
 * in the same way.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.base.ModuleProvider;
import com.jalretia.lib.Error.UnableToStartConsoleModuleError;
import com.jalretia.lib.Error.UnableToStartServerModuleError;
import com.jalretia.lib.Error.UnableToStopModuleError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.licenses.License;
import com.jalretia.license.licenses.MigLicense;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Guice builds one instance, so every caller shares the same module list and the registrations
 * made in the public API manager.
 */
@Singleton
public class ModuleAggregator {
  private final LicenseManager       mLicenseManager;
  private final PublicAPIManager     mPublicAPIManager;
  private final ZENotifier           mNotifier;
  private final List<ZEModule>       mModuleList;

  @Inject
  public ModuleAggregator(
      ZENotifier notifier,
      LicenseManager licenseManager,
      ModuleProvider moduleProvider,
      PublicAPIManager publicAPIManager
  ){
    mNotifier = notifier;
    mLicenseManager = licenseManager;
    mPublicAPIManager = publicAPIManager;

    // The list is kept as the provider returns it; its order decides the start order and,
    // reversed, the stop order.
    mModuleList = moduleProvider.getModules();

  }

  public void initConsoleMode() {
    for(ZEModule module : mModuleList){
      try {
        // The public API is added only after startConsoleMode returns, so a module that fails to
        // start is never exposed.
        module.startConsoleMode();

        mPublicAPIManager.addPublicAPI(module);

        if(module instanceof ZELinkAPI){
          mPublicAPIManager.addZxLinkAPI((ZELinkAPI)module);
        }
      }
      catch (ZxError ex){
        // The error is passed to the notifier instead of being rethrown, so one failing module
        // cannot block the modules after it.
        mNotifier.notify(
            new ZESimpleNotification(
                NotificationGroup.CORE,
                new UnableToStartConsoleModuleError(
                    module,
                    ex
                )
            )
        );
      }
    }
  }

  public void initServerMode() {
    // The license is read once before the loop, so every module in this run is judged against the
    // same license.
    License license = mLicenseManager.getLicense();

    for(ZEModule module : mModuleList){
      // Under a MigLicense, modules that do not allow Mig mode are skipped completely: they are
      // not started and not registered.
      if(
          license instanceof MigLicense &&
          !module.isEnabledOnMigMode()
      ){
        continue;
      }

      try {
        module.startServerMode();

        mPublicAPIManager.addPublicAPI(module);

        if(module instanceof ZELinkAPI){
          mPublicAPIManager.addZxLinkAPI((ZELinkAPI)module);
        }
      }
      catch (ZxError ex){
        mNotifier.notify(
            new ZESimpleNotification(
                NotificationGroup.CORE,
                new UnableToStartServerModuleError(
                    module,
                    ex
                )
            )
        );
      }
    }
  }

  public void stop() {
    // The copy is reversed instead of the list itself, so the start order of later calls is
    // unchanged.
    List<ZEModule> reverseModuleList = new ArrayList<>(mModuleList);
    Collections.reverse(reverseModuleList);

    // The modules stop in the opposite order to the start, and every module in the list gets a
    // stop call, including any that were skipped or failed at start.
    for (ZEModule module : reverseModuleList) {
      try {
        module.stop();
      }
      catch (ZxError ex) {
        mNotifier.notify(
            new ZESimpleNotification(
                NotificationGroup.CORE,
                new UnableToStopModuleError(
                    module,
                    ex
                )
            )
        );
      }
    }
  }
}
