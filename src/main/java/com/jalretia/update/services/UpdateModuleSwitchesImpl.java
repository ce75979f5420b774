/*
 * Builds the update module's service switches: the download cron, the first update check notifier
 * and the update check cron. Each is a named SimpleServiceSwitch wrapped in an
 * UnnecessaryServiceSwitch, and all three are gathered under one aggregated module switch.
 */
package com.jalretia.update.services;

import com.google.inject.Inject;
import com.jalretia.core.services.FirstCheckUpdateNotifier;
import com.jalretia.lib.UpdateCheckCronOperation;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;

import java.util.Arrays;
import java.util.List;

public class UpdateModuleSwitchesImpl implements UpdateModuleSwitches
{
  private final ServiceSwitch mModuleSwitch;
  private final ServiceSwitch mDownloadUpdateService;
  private final ServiceSwitch mUpdateCheckCronOperation;

  @Inject
  public UpdateModuleSwitchesImpl(
    FirstCheckUpdateNotifier checkUpdateNotifier,
    DownloadUpdateCronService downloadUpdateCronService,
    UpdateCheckCronOperation updateCheckCronOperation
  )
  {
    this.mDownloadUpdateService = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("download-updates", downloadUpdateCronService)
    );

    // This switch is held only as a local, so callers reach it solely through the aggregated
    // module switch.
    ServiceSwitch checkupdateService = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("first-checkupdate", checkUpdateNotifier)
    );

    this.mUpdateCheckCronOperation = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("checkupdate", updateCheckCronOperation)
    );

    mModuleSwitch = new ServiceSwitchAggregator("module",
      mUpdateCheckCronOperation,
      checkupdateService,
      mDownloadUpdateService
    );
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // Exposes the module switch plus the download switch on its own, so downloads can be toggled
    // separately. The two check switches are reachable only through the module switch.
    return Arrays.asList(
        mModuleSwitch,
        mDownloadUpdateService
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
    return "ZxUpdate";
  }
}
