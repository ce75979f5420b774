/*
 * Daily cron job that queues a config-cleaning operation, but only when this server is the current
 * master. start() hands this instance to the CronSchedulerService and stop() removes the same
 * instance. When run() fires, it builds the operation through CleanConfigOperationFactory and
 * queues it on the OperationManager. A queueing failure is logged rather than thrown.
 */
package com.jalretia.config.services;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationManager;
import com.jalretia.op.config.CleanConfigOperationFactory;

import org.openzal.zal.Utils;

public class CleanConfigCronService implements CronOperation, Service {

  /**
   * Standard five-field cron syntax: minute 30, hour 2, every day, month and weekday.
   */
  private static final String CRON_STRING = "30 2 * * *";

  private final CronSchedulerService  mCronSchedulerService;
  private final OperationManager      mOperationManager;
  private final ConfigAccessor        mConfigAccessor;
  private final CleanConfigOperationFactory mCleanConfigOperationFactory;

  /**
   * Scheduler-facing identifier, stored only through setId; it stays null until setId is called.
   */
  private String mId;

  @Inject
  public CleanConfigCronService(
      final CronSchedulerService cronSchedulerService,
      final OperationManager operationManager,
      final ConfigAccessor configAccessor,
      final CleanConfigOperationFactory cleanConfigOperationFactory) {
    mCronSchedulerService = cronSchedulerService;
    mOperationManager = operationManager;
    mConfigAccessor = configAccessor;
    mCleanConfigOperationFactory = cleanConfigOperationFactory;
  }

  @Override
  public ModuleName getModule() {
    return ModuleName.CONFIG;
  }

  @Override
  public String getName() {
    return "CleanConfig";
  }

  @Override
  public String getCronString() {
    return CRON_STRING;
  }

  @Override
  public String getId() {
    return mId;
  }

  @Override
  public void setId(String id) {
    mId = id;
  }

  @Override
  public void run() {
    // Servers that are not the current master return at once, so they never queue the cleanup.
    if (!mConfigAccessor.isCurrentMasterServer()) {
      return;
    }

    try {
      // UnableToQueueOperationError is caught and logged, so run() finishes normally even when the
      // operation could not be queued.
      mOperationManager.queueOperation(
          mCleanConfigOperationFactory.create("jalretia", "CleanConfigCronService")
      );
    } catch (UnableToQueueOperationError unableToQueueOperationError) {
      ZELog.core.err(Utils.exceptionToString(unableToQueueOperationError));
    }
  }

  @Override
  public void start() throws ServiceStartException {
    // The same instance is later passed to removeCronOperation in stop(), so start and stop act on
    // one registration object.
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop() {
    mCronSchedulerService.removeCronOperation(this);
  }
}
