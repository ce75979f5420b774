/*
 * Scheduled SmartScan backup job, registered with CronSchedulerService as both a cron operation
 * and a switchable service. start builds a daily cron expression from the sync start hour and
 * registers the job, and stop removes it. Each run checks the default backup store. Then, if
 * SmartScan scheduling is enabled, it queues a SmartScanOperation on the OperationManager, and
 * optionally also a server customizations backup. This class only assembles the operations and
 * queues them.
 */
package com.jalretia.backup.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backup.BackupServerCustomizationsFactory;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.legacybackupstore.JSONExceptionHandlerTryToFixBackupFileFactory;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToCheckCaseSensitiveError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.op.ModuleName;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.FilterDeletedAccountsFactory;
import com.jalretia.op.backup.FilterDeletedItemsFactory;
import com.jalretia.op.backup.OperationStopperFactory;
import com.jalretia.op.backup.ZimbraAccessorFactory;
import com.jalretia.op.backup.scan.ScanVisitorFactory;
import com.jalretia.op.backup.scan.SmartScanOperation;

import java.util.Collections;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

@Singleton
public class SmartScanCronService implements CronOperation, Service
{
  private final Provisioning                                 mProvisioning;
  private final BackupProperties                             mBackupProperties;
  private final CronSchedulerService                         mCronSchedulerService;
  private final OperationManager                             mOperationManager;
  private final MailboxManager                               mMailboxManager;
  private final OperationStopperFactory                      mOperationStopperFactory;
  private final ZimbraAccessorFactory                        mZimbraAccessorFactory;
  private final LegacyBackupStoreProvider                    mLegacyBackupStoreProvider;
  private final FilterDeletedAccountsFactory                 mFilterDeletedAccountsFactory;
  private final FilterDeletedItemsFactory                    mFilterDeletedItemsFactory;
  private final BackupServerCustomizationsFactory            mBackupServerCustomizationsFactory;
  private final ScanVisitorFactory                           mScanVisitorFactory;
  private final JSONExceptionHandlerTryToFixBackupFileFactory mJsonExceptionHandlerFactory;

  /**
   * Stored through setId and null until set.
   */
  private String                                             mId                             = null;
  /**
   * Stays null until refresh runs.
   */
  private String                                             mCronString                     = null;

  @Inject
  public SmartScanCronService(
    Provisioning provisioning,
    BackupProperties backupProperties,
    CronSchedulerService cronSchedulerService,
    OperationManager operationManager,
    MailboxManager mailboxManager,
    OperationStopperFactory operationStopperFactory,
    ZimbraAccessorFactory zimbraAccessorFactory,
    LegacyBackupStoreProvider legacyBackupStoreProvider,
    FilterDeletedAccountsFactory filterDeletedAccountsFactory,
    FilterDeletedItemsFactory filterDeletedItemsFactory,
    BackupServerCustomizationsFactory backupServerCustomizationsFactory,
    ScanVisitorFactory scanVisitorFactory,
    JSONExceptionHandlerTryToFixBackupFileFactory jsonExceptionHandlerFactory)
  {
    mProvisioning = provisioning;
    mBackupProperties = backupProperties;
    mCronSchedulerService = cronSchedulerService;
    mOperationManager = operationManager;
    mMailboxManager = mailboxManager;
    mOperationStopperFactory = operationStopperFactory;
    mZimbraAccessorFactory = zimbraAccessorFactory;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mFilterDeletedAccountsFactory = filterDeletedAccountsFactory;
    mFilterDeletedItemsFactory = filterDeletedItemsFactory;
    mBackupServerCustomizationsFactory = backupServerCustomizationsFactory;
    mScanVisitorFactory = scanVisitorFactory;
    mJsonExceptionHandlerFactory = jsonExceptionHandlerFactory;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // refresh runs first so the scheduler registers the job with a built cron string instead of
    // null.
    refresh();
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop()
  {
    mCronSchedulerService.removeCronOperation(this);
  }

  public void refresh()
  {
    int startTime = mBackupProperties.getSyncStartHour();
    // Minute 1 instead of 0, one minute after the purge job's "0 H" expression for the same sync
    // start hour, so on a purge day the two do not start in the same minute.
    String cronSmartScan = "1 " + startTime + " * * ";

    // Appends every weekday from 0 through 6, each followed by a comma.
    for(int n = 0; n < 7; n++)
    {
      cronSmartScan = cronSmartScan + String.valueOf(n) + ",";
    }

    // Drops the trailing comma. With start hour 3 the result is "1 3 * * 0,1,2,3,4,5,6", which
    // means every day at 03:01.
    mCronString = cronSmartScan.substring(0, cronSmartScan.length()-1);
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
    return "SmartScan";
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
    try
    {
      // A failed case-sensitivity check is logged with its full exception text and the scan still
      // goes ahead. An OperationBlockingError, reported as an uninitialized backup path, skips the
      // whole run, including the customization backup.
      mLegacyBackupStoreProvider.getDefaultStoreAccessor().check(CheckType.CONSISTENCY);
    }
    catch (UnableToCheckCaseSensitiveError unableToCheckCaseSensitiveError)
    {
      ZELog.backup.warn(Utils.exceptionToString(unableToCheckCaseSensitiveError));
    }
    catch (OperationBlockingError operationBlockingError)
    {
      ZELog.backup.warn("Scheduled SmartScan skipped because the backup path is not initialized.");
      return;
    }

    // Unlike the check above, queuing depends on the SmartScan scheduling flag; when the flag is
    // off, the run does nothing more.
    if( mBackupProperties.isSmartScanSchedulingEnabled() )
    {
      // Left empty when the Zimbra user cannot be resolved; the scan and the customization backup
      // are still queued with this empty value.
      String requester = "";
      try
      {
        requester = mProvisioning.getZimbraUser().getName();
      }
      catch (ZimbraException ex){}
      // The operation gets a store accessor from the provider, origin "Cron", an empty set and a
      // MostRecentDateSelector. It also gets a JSON exception handler built for a separate
      // accessor call, with setContinueAfterException(true) applied.
      SmartScanOperation scanOperation = new SmartScanOperation(
        mMailboxManager,
        mProvisioning,
        mOperationStopperFactory,
        mZimbraAccessorFactory,
        mLegacyBackupStoreProvider.getDefaultStoreAccessor(),
        new MostRecentDateSelector(),
        "Cron",
        requester,
        Collections.emptySet(),
        mFilterDeletedAccountsFactory,
        mFilterDeletedItemsFactory,
        mScanVisitorFactory,
        false,
        mJsonExceptionHandlerFactory.create( mLegacyBackupStoreProvider.getDefaultStoreAccessor() ).setContinueAfterException(true),
        false
      );
      try
      {
        // A refused queue request is logged at info level and does not stop the customization
        // backup from being queued next.
        mOperationManager.queueOperation(scanOperation);
      }
      catch (UnableToQueueOperationError ex)
      {
        ZELog.backup.info(ex.getMessage());
      }
      // The customization backup is queued only inside this branch and only when its own property
      // is on, whether or not the scan itself was queued.
      if( mBackupProperties.isCustomizationBackupEnabled() )
      {
        // Requester and origin are applied to the factory just before create, using the same
        // requester as the scan.
        Operation operation = mBackupServerCustomizationsFactory.setRequesterAddress( requester ).setOrigin("Cron").create();
        try
        {
          mOperationManager.queueOperation( operation );
        }
        catch (UnableToQueueOperationError ex)
        {
          // Logged at info level like the scan's queue failure, and nothing is retried before the
          // next scheduled run.
          ZELog.backup.info( ex.getMessage() );
        }
      }
    }
  }
}
