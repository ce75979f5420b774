/*
 * Scheduled purge of old backup data, registered with CronSchedulerService as both a cron job and
 * a switchable service. start builds the cron expression from backup properties and registers the
 * job, and stop removes it. refresh can be called again to rebuild the expression. Each run checks
 * store consistency and, when the settings allow it, queues a PurgeOperation on the
 * OperationManager instead of purging inline.
 */
package com.jalretia.backup.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.backup.v2.legacybackupstore.JSONExceptionHandlerFactory;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToCheckCaseSensitiveError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.OperationBlockingErrorHandler;
import com.jalretia.op.backup.PurgeDaysSelector;
import com.jalretia.op.backup.PurgeOperation;
import com.jalretia.op.backup.coherency.CoherencyCheckFactory;

import java.util.Collections;

import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

@Singleton
public class PurgeOperationCronService implements CronOperation, Service
{
  private final Provisioning                          mProvisioning;
  private final BackupProperties                      mBackupProperties;
  private final CronSchedulerService                  mCronSchedulerService;
  private final OperationManager                      mOperationManager;
  private final LegacyBackupStoreProvider             mLegacyBackupStoreProvider;
  private final OperationBlockingErrorHandler         mOperationBlockingErrorHandler;
  private final JSONExceptionHandlerFactory           mJSONExceptionHandlerFactory;
  private final CoherencyCheckFactory                 mCoherencyCheckFactory;
  /**
   * Stored through setId and null until set.
   */
  private String                                      mId                            = null;
  /**
   * Stays null until refresh runs, so getCronString returns null before start.
   */
  private String                                      mCronString                    = null;

  @Inject
  public PurgeOperationCronService(
    Provisioning provisioning,
    BackupProperties backupProperties,
    CronSchedulerService cronSchedulerService,
    OperationManager operationManager,
    LegacyBackupStoreProvider legacyBackupStoreProvider,
    OperationBlockingErrorHandler operationBlockingErrorHandler,
    JSONExceptionHandlerFactory jsonExceptionHandlerFactory,
    CoherencyCheckFactory coherencyCheckFactory)
  {
    mProvisioning = provisioning;
    mBackupProperties = backupProperties;
    mCronSchedulerService = cronSchedulerService;
    mOperationManager = operationManager;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mOperationBlockingErrorHandler = operationBlockingErrorHandler;
    mJSONExceptionHandlerFactory = jsonExceptionHandlerFactory;
    mCoherencyCheckFactory = coherencyCheckFactory;
  }

  public void refresh()
  {
    int startTime = mBackupProperties.getSyncStartHour();
    int purgeDay = mBackupProperties.getPurgeScheduledDay();
    // Five-field cron: minute 0, the sync start hour, any day of month, any month, and the purge
    // weekday. For example, hour 2 and day 0 give "0 2 * * 0".
    mCronString = "0 " + startTime +  " * * " + purgeDay;
    // Pushes the rebuilt expression to the scheduler.
    mCronSchedulerService.refresh(this);
  }

  @Override
  public ModuleName getModule()
  {
    return ModuleName.BACKUP;
  }

  @Override
  public String getName()
  {
    return "Purge";
  }

  @Override
  public String getCronString()
  {
    return mCronString;
  }

  @Override
  public String getId()
  {
    return mId;
  }

  @Override
  public void setId(String id)
  {
    this.mId = id;
  }

  @Override
  public void run()
  {
    // A retention of zero or less turns purging off, so no check or operation runs.
    if(mBackupProperties.getDataRetentionDays() <= 0)
    {
      return;
    }
    try
    {
      // The default store is checked first. A case-sensitivity check failure is only logged and
      // the purge still goes ahead, while an OperationBlockingError, logged as an uninitialized
      // backup path, skips this run.
      mLegacyBackupStoreProvider.getDefaultStoreAccessor().check(CheckType.CONSISTENCY);
    }
    catch (UnableToCheckCaseSensitiveError ex)
    {
      ZELog.backup.warn(ex.getMessage());
    }
    catch( OperationBlockingError operationBlockingError)
    {
      ZELog.backup.warn("Scheduled Purge skipped because the backup path is not initialized.");
      return;
    }

    // The purge is queued only when SmartScan scheduling is enabled; otherwise the run ends after
    // the check.
    if( mBackupProperties.isSmartScanSchedulingEnabled() )
    {
      // Stays empty if looking up the Zimbra user fails, and the operation is then queued with an
      // empty requester.
      String requester = "";
      try
      {
        requester = mProvisioning.getZimbraUser().getName();
      }
      catch (ZimbraException ex)
      {
      }
      BackupStoreAccessor backupStoreAccessor = mLegacyBackupStoreProvider.getDefaultStoreAccessor();
      // Built with origin "Cron", an empty set and a selector based on the retention days. The
      // days are read at run time, so a changed property applies to the next run.
      PurgeOperation purgeOperation = new PurgeOperation(
        backupStoreAccessor,
        "Cron",
        requester,
        Collections.emptySet(),
        new PurgeDaysSelector(mBackupProperties.getDataRetentionDays()),
        mOperationBlockingErrorHandler,
        mJSONExceptionHandlerFactory.create(backupStoreAccessor),
        mOperationManager,
        mCoherencyCheckFactory
      );
      try
      {
        // A refused queue request is logged at info level, and nothing is retried before the next
        // scheduled run.
        mOperationManager.queueOperation(purgeOperation);
      }
      catch (UnableToQueueOperationError ex)
      {
        ZELog.backup.info(ex.getMessage());
      }
    }
  }

  @Override
  public void start() throws ServiceStartException
  {
    // refresh runs before updateCronOperation so the scheduler receives a built cron string
    // instead of null.
    refresh();
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop()
  {
    mCronSchedulerService.removeCronOperation(this);
  }
}
