/*
 * Builds the admin module's switch tree once, since the class is a singleton. Each injected
 * service is wrapped in a named SimpleServiceSwitch and then in a mandatory or unnecessary
 * wrapper. All of these, together with the version condition, are grouped under one aggregator
 * named "module". Callers read that aggregator to check whether the module is on, as the report
 * cron does, and read a shorter list of switches from getSwitches.
 */
package com.jalretia.admin.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;

import java.util.Arrays;
import java.util.List;

@Singleton
public class AdminModuleSwitchesImpl implements AdminModuleSwitches
{
  private final ServiceSwitchAggregator mModuleSwitch;
  private final MandatoryServiceSwitch mAdminLogging;
  private final UnnecessaryServiceSwitch mAdminReportCronSwitch;
  private final AdminLogSwitch mAdminLogSwitch;
  private final UnnecessaryServiceSwitch mUpdateLastLocalReport;
  private final MandatoryServiceSwitch mHazelcastMigrationServiceSwitch;

  @Inject
  public AdminModuleSwitchesImpl(
      AdminLogSwitch adminLogSwitch,
      DisableAdminOnOldNetw disableAdminOnOldNetw,
      AdminReportCronService adminReportCronService,
      UpdateLastLocalReport updateLastLocalReport,
      HazelcastMigrationService hazelcastMigrationService
  )
  {
    mAdminLogSwitch = adminLogSwitch;
    // AdminLogSwitch is handed to the mandatory wrapper as it is, while the other three services
    // each get their own named SimpleServiceSwitch first.
    mAdminLogging = new MandatoryServiceSwitch(mAdminLogSwitch);
    mAdminReportCronSwitch = new UnnecessaryServiceSwitch(new SimpleServiceSwitch("report-cron", adminReportCronService));
    mUpdateLastLocalReport = new UnnecessaryServiceSwitch(new SimpleServiceSwitch("update-report", updateLastLocalReport));
    mHazelcastMigrationServiceSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch("mig-hazelcast", hazelcastMigrationService));
    // DisableAdminOnOldNetw is a SwitchCondition rather than a switch, and is given to the
    // aggregator together with the four wrapped switches.
    mModuleSwitch = new ServiceSwitchAggregator(
        "module",
        disableAdminOnOldNetw,
        mAdminLogging,
        mAdminReportCronSwitch,
        mUpdateLastLocalReport,
        mHazelcastMigrationServiceSwitch
    );
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // Only the aggregator and two of its children are listed here; the update-report and migration
    // switches are reachable only through the aggregator.
    return Arrays.asList(mModuleSwitch, mAdminLogging, mAdminReportCronSwitch);
  }

  @Override
  public ServiceSwitchAggregator getModuleSwitch()
  {
    return mModuleSwitch;
  }

  @Override
  public String getModuleName()
  {
    return "ZxAdmin";
  }
}
