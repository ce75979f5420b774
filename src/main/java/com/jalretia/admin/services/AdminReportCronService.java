/*
 * Runs as a daily cron job that records quota usage for all accounts while the admin module switch
 * is on. On the master server only, it also queues the monthly report operation for the previous
 * month. As a Service, start registers it with the cron scheduler and stop removes it, while setId
 * and getId hold the id that goes with that registration. Quota failures become an admin
 * notification of error severity. Anything else thrown inside run is caught and logged, so run
 * itself never throws.
 */
package com.jalretia.admin.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.admin.UserQuotaUsage;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.admin.quotausage.QUDataSourceFactory;
import com.jalretia.admin.quotausage.QuotaUsageData;
import com.jalretia.admin.quotausage.QuotaUsageDataHandler;
import com.jalretia.backport.AccountData;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.ModuleName;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.admin.ZxDoMonthlyReportOperation;
import com.jalretia.utils.DateUtils;

import java.util.Date;
import java.util.List;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

@Singleton
public class AdminReportCronService implements CronOperation, Service
{
  /**
   * Holds whatever value setId last received; it is null before the first call.
   */
  private       String             mId = null;
  private final MailboxManager     mMailboxManager;
  private final Provisioning       mProvisioning;
  private final CronSchedulerService mCronSchedulerService;
  private final AdminModuleSwitches  mAdminModuleSwitches;
  private final AdminProperties      mAdminProperties;
  private final ZxAdminActivityLogger mAdminActivityLogger;
  private final OperationManager      mOperationManager;
  private final CoreProperties        mCoreProperties;
  private final ConfigAccessor        mConfigAccessor;
  private final ZENotifier            mZeNotifier;

  @Inject
  public AdminReportCronService(
      MailboxManager mailboxManager,
      Provisioning provisioning,
      CronSchedulerService cronSchedulerService,
      AdminModuleSwitches adminModuleSwitches,
      AdminProperties adminProperties,
      ZxAdminActivityLogger adminActivityLogger,
      OperationManager operationManager,
      CoreProperties coreProperties,
      ConfigAccessor configAccessor,
      ZENotifier zeNotifier
  )
  {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mCronSchedulerService = cronSchedulerService;
    mAdminModuleSwitches = adminModuleSwitches;
    mAdminProperties = adminProperties;
    mAdminActivityLogger = adminActivityLogger;
    mOperationManager = operationManager;
    mCoreProperties = coreProperties;
    mConfigAccessor = configAccessor;
    mZeNotifier = zeNotifier;
  }

  @Override
  public ModuleName getModule()
  {
    return ModuleName.ADMIN;
  }

  @Override
  public String getName()
  {
    return "ReportCron";
  }

  @Override
  public String getCronString()
  {
    // At 6:00am of every day of every month of the year
    return "0 6 * * *";
  }

  @Override
  public String getId()
  {
    return mId;
  }

  @Override
  public void setId(String id)
  {
    mId = id;
  }

  @Override
  public void run()
  {
    try {
      // The switch is checked on each run rather than at start, so turning the module off stops
      // the work without unscheduling the job.
      if(mAdminModuleSwitches.getModuleSwitch().isOn()) {
        computeQuotaUsage();

        // Quota usage is computed on every server, but the report operation is queued only where
        // isMasterServer holds, not by each server.
        if (ZEConfig.isMasterServer(mProvisioning)) {
          // The report is asked for the month before the current date; for example, a run in March
          // asks for February.
          Date date = DateUtils.previousMonth(new Date());
          ZxDoMonthlyReportOperation op = new ZxDoMonthlyReportOperation(
              mProvisioning,
              mProvisioning.getZimbraUser(),
              "Cron",
              date,
              false,
              false,
              mAdminProperties,
              mAdminActivityLogger,
              mCoreProperties,
              mConfigAccessor
          );
          // The operation is queued rather than run inline, so run returns without waiting for the
          // report to be built.
          Operation operation = new LegacyOperationProxy(op);
          mOperationManager.queueOperation(operation);
        }
      }
    }catch (Throwable ex){
      // Catching Throwable keeps any error, including one from queueing, from reaching the
      // scheduler; only a warning with the stack trace text is logged.
      ZELog.admin.warn("Unknown Exception: "+Utils.exceptionToString(ex));
    }
  }

  public void computeQuotaUsage()
  {
    // One date serves both to pick the data source and as the key passed when appending, so both
    // refer to the same day even if the run crosses midnight.
    Date day = new Date();
    QUDataSourceFactory dataSourceFactory = new QUDataSourceFactory(
        QUDataSourceFactory.DataSourceType.PRODUCTION,
        day,
        mAdminProperties
    );
    QuotaUsageDataHandler handler = new QuotaUsageDataHandler(dataSourceFactory, mProvisioning);
    AccountData accountData = new AccountData(mProvisioning, mMailboxManager, mConfigAccessor);
    try {
      // Gathers per-user usage from every server, turns it into quota data and appends it for
      // today; a failure at any step skips the remaining steps.
      List<UserQuotaUsage> qua = accountData.searchAccountsOnAllServers();
      QuotaUsageData qud = handler.computeQuotaUsageData(qua);
      handler.appendUserQuotaUsageToFile(day, qud);
    }catch (Exception e) {
      ZESimpleNotification notification = new ZESimpleNotification(
          NotificationGroup.ADMIN,
          "Get Quota Usage Failed",
          "Could not retrieve quota usage and domain data.\n" +
              "Exception:\n" +
              Utils.exceptionToString(e),
          SeverityLevel.ERROR,
          "",
          new String[0]
      );
      mZeNotifier.notify(notification);
    }
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    // Registers this object, with its cron string and id, with the scheduler.
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop()
  {
    mCronSchedulerService.removeCronOperation(this);
  }
}
