/*
 * Runs an export that copies accounts, items and server configurations from a read-only backup
 * store into a writable destination store. exec first checks both stores, then builds one visitor
 * chain for items and one for accounts, and drives them through the source accessor. All writes go
 * through a statistics-updating wrapper. One ExportOperationExceptionReceiver gathers errors from
 * every step, and exec calls it at checkpoints where blocking errors stop the run. setSkipItems
 * and setDomainList only affect a run if called before exec, which reads their state while
 * building visitors.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupAccountVisitorProxy;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.ExportAccountVisitor;
import com.jalretia.backup.v2.ModifiedItemVisitor;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.ScanAccountStatistics;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.backup.v2.ServerConfig;
import com.jalretia.backup.v2.SmartScanOperationStoreAccessorWrapper;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToCheckCaseSensitiveError;
import com.jalretia.lib.Error.UnableToFindDomainError;
import com.jalretia.lib.filters.FilterAccountsInDomain;
import com.jalretia.lib.filters.FilterBackupEnabledAccounts;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.mobile.BackupAccountLogInitializerVisitor;
import com.jalretia.op.BaseOperation;
import com.jalretia.op.FeedbackBuilder;
import com.jalretia.op.FeedbackProvider;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.op.GenericOperationStopper;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationStopper;
import com.jalretia.op.backup.scan.ScanOperationBackupItemSync;
import com.jalretia.op.backup.visitors.CheckDestinationVisitor;
import com.jalretia.op.backup.visitors.CheckOperationStoppedVisitor;
import com.jalretia.op.backup.visitors.CountAccountsVisitor;
import com.jalretia.op.backup.visitors.CountItemsVisitor;
import com.jalretia.op.notifications.NotificationBuilderFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Domain;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;

public class ExportOperation extends BaseOperation
{
  public static final String OPERATION_NAME = "doExport";

  private final BackupStoreReadOnlyAccessor                 mSourceAccessor;
  private final BackupStoreAccessor                          mDestinationAccessor;
  private final MailboxManager                              mMailboxManager;
  private final Provisioning                                mProvisioning;
  /**
   * Read once in exec and passed to ExportAccountVisitor.
   */
  private       boolean                                     mSkipItems = false;
  private final ScanStatistics                              mExportStatistics;
  private final Filter<BackupAccount>                       mFilterBackupEnabledAccounts;
  private final ExportOperationExceptionReceiver            mExceptionReceiver;
  /**
   * Assigned only inside exec, so it holds null until exec runs.
   */
  private       FeedbackProviderImpl                        mFeedbackProvider;
  private       GenericOperationStopper                     mOperationStopper;
  /**
   * Built in exec around mDestinationAccessor; every write done by the visitor chains goes through
   * it.
   */
  private       SmartScanOperationStoreAccessorWrapper      mDestinationAccessorWrapper;
  /**
   * Passed to readAllServerConfigurations in exec; it is replaced only when setDomainList gets a
   * non-empty set.
   */
  private       List<String>                                mDomainList    = Collections.emptyList();

  /**
   * Filled in by ExportNotificationBuilderFactory; the operationLogPath key matches the one exec's
   * feedback builder adds to the statistics container.
   */
  public static final String sProgressTemplate = " -- \n" +
                                                 " Operation log path:               ${none,operationLogPath}\n" +
                                                 " Account scanned:                  ${0,numCheckedAccounts}/${??,numActiveBackupedAccounts}\n" +
                                                 " Account new:                      ${0,numNewAccounts}\n" +
                                                 " Item scanned:                     ${0,numCheckedItems}\n" +
                                                 " Item new/unique:                  ${0,numNewItems}/${0,numContentFiles}\n" +
                                                 " Items per second:                 ${??,itemsPerSecond}\n";

  public ExportOperation(
      @NotNull BackupStoreReadOnlyAccessor sourceAccessor,
      @NotNull BackupStoreAccessor destinationAccessor,
      @Nullable String origin,
      @Nullable String requesterAddress,
      @Nullable Set<String> additionalNotificationAddresses,
      @NotNull MailboxManager mailboxManager,
      @NotNull Provisioning provisioning
  )
  {
    super(
        new OperationInfo(
            new OperationId(),
            OPERATION_NAME,
            "Export",
            ModuleName.BACKUP,
            true,
            true,
            additionalNotificationAddresses,
            origin,
            requesterAddress,
            new OperationGroupSet(OperationGroup.EXPORT),
            true,
            true
        )
    );

    mSourceAccessor = sourceAccessor;
    mDestinationAccessor = destinationAccessor;
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mExportStatistics = new ScanStatistics();
    // The receiver shares mExportStatistics, so its error handlers record into the same statistics
    // that feedback and notifications report.
    mExceptionReceiver = new ExportOperationExceptionReceiver(mMailboxManager, mExportStatistics);
    // Created here because setDomainList later attaches a domain child filter to this same
    // instance.
    mFilterBackupEnabledAccounts = new FilterBackupEnabledAccounts(mProvisioning);

    // Keyed by this operation's id, so it can only be built after super has created the
    // OperationInfo.
    mOperationStopper = new GenericOperationStopper(this.getOperationInfo().getId());
  }

  @Override
  @NotNull
  public Container exportParameters()
  {
    final Container paramenters = new ContainerImpl();
    // The destination accessor's string form is the only exported parameter.
    paramenters.putString("backupDirectory", mDestinationAccessor.toString());

    return paramenters;
  }

  @Override
  @NotNull
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @Override
  @NotNull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Override
  @NotNull
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    // A new factory per call, sharing the live statistics and exception receiver so notifications
    // show current progress and errors.
    return new ExportNotificationBuilderFactory(this, sProgressTemplate, mExportStatistics, mExceptionReceiver);
  }

  @Override
  @NotNull
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return new ExportNotificationBuilderFactory(this, sProgressTemplate, mExportStatistics, mExceptionReceiver);
  }

  @Override
  public void exec()
      throws OperationBlockingError
  {
    // Gives the run a dedicated log; the context is ended in the finally block whatever way exec
    // exits.
    CurrentLogContext.begin()
                     .setDedicatedLog(true)
                     .setOperation(this)
                     .freeze();
    try
    {
      // Computed once and captured by the anonymous builder below.
      final String logPath = ZELogWriterOperation.getLogPath(this.getOperationInfo());
      mFeedbackProvider = new FeedbackProviderImpl(new FeedbackBuilder()
      {
        @Override
        public Container buildFeedback()
        {
          // Each feedback build takes the current statistics and adds the log path to them.
          Container container = mExportStatistics.getStatistics();
          container.putString("operationLogPath", logPath);
          return container;
        }
      });

      // Checked before any destination work; a failure here leaves exec before the destination is
      // touched.
      mSourceAccessor.check(CheckType.CONSISTENCY);

      // A case-sensitivity check failure is only recorded and the export goes on; any other failed
      // destination check propagates out of exec.
      try
      {
        mDestinationAccessor.check(CheckType.WRITE, CheckType.EMPTY, CheckType.THRESHOLD, CheckType.CASE_SENSITIVE, CheckType.LOCK);
      }
      catch (UnableToCheckCaseSensitiveError unableToCheckCaseSensitiveError)
      {
        mExceptionReceiver.receiveException(unableToCheckCaseSensitiveError);
      }

      // Called only after all destination checks have passed or been recorded.
      mDestinationAccessor.initialize();

      // Both feedback visitors share one provider; the account and item chains give it different
      // numeric arguments.
      final UpdateFeedbackOperationVisitor<BackupAccount> updateFeedbackAccountVisitor =
          new UpdateFeedbackOperationVisitor<BackupAccount>(mFeedbackProvider, 10);

      final UpdateFeedbackOperationVisitor<BackupItem>    updateFeedbackItemVisitor =
          new UpdateFeedbackOperationVisitor<BackupItem>(mFeedbackProvider, 500);

      // Statistics are refreshed and given the destination name before the wrapper that records
      // into them is built.
      mExportStatistics.update();
      mExportStatistics.setBackupPath(mDestinationAccessor.getName());

      mDestinationAccessorWrapper = new SmartScanOperationStoreAccessorWrapper(
          this,
          mDestinationAccessor,
          mExportStatistics
      );

      ModifiedItemVisitor         modifiedItemVisitor;
      modifiedItemVisitor = new ModifiedItemVisitor(
          mDestinationAccessorWrapper,
          mExceptionReceiver,
          mExportStatistics
      );

      CheckOperationStoppedVisitor<BackupItem> checkOperationStoppedItemVisitor;
      checkOperationStoppedItemVisitor = new CheckOperationStoppedVisitor<BackupItem>(
          mOperationStopper
      );

      CountItemsVisitor                   countItemsVisitor = new CountItemsVisitor<BackupItem>(mExportStatistics);

      CheckDestinationVisitor<BackupItem> checkDestinationItemVisitor;
      checkDestinationItemVisitor = new CheckDestinationVisitor<BackupItem>(
          mDestinationAccessor,
          CheckType.THRESHOLD,
          CheckType.LOCK_MUST_EXIST
      );

      // Links the item chain in order: modified-item copy, item count, feedback, stop check, then
      // destination check for threshold and lock.
      modifiedItemVisitor.setChild(countItemsVisitor);
      countItemsVisitor.setChild(updateFeedbackItemVisitor);
      updateFeedbackItemVisitor.setChild(checkOperationStoppedItemVisitor);
      checkOperationStoppedItemVisitor.setChild(checkDestinationItemVisitor);

      // Ties the source, the wrapped destination and the head of the item chain for use by the
      // account visitor.
      ScanOperationBackupItemSync backupItemSync =
          new ScanOperationBackupItemSync(mSourceAccessor, mDestinationAccessorWrapper, modifiedItemVisitor);

      BackupAccountVisitor exportAccountVisitor;
      // mSkipItems is read here, so changing it after this point has no effect on the current run.
      exportAccountVisitor = new ExportAccountVisitor(
          mDestinationAccessorWrapper,
          mExceptionReceiver,
          backupItemSync,
          mProvisioning,
          mMailboxManager,
          mSkipItems
      );

      // The account chain runs: log initializer, account log, export, account count, feedback.
      LogOperationForAccountsVisitor logAccount = new LogOperationForAccountsVisitor(this.getOperationInfo());

      logAccount.setChild(exportAccountVisitor);

      CountAccountsVisitor countAccountsVisitor = new CountAccountsVisitor(mExportStatistics);
      exportAccountVisitor.setChild(countAccountsVisitor);
      countAccountsVisitor.setChild(updateFeedbackAccountVisitor);

      BackupAccountLogInitializerVisitor accountVisitor = new BackupAccountLogInitializerVisitor();
      accountVisitor.setChild(logAccount);

      // Server configurations, limited by mDomainList, are written each with its own time; any
      // exception is logged as a warning and the export goes on.
      if (mSourceAccessor.canReadServerConfigurations())
      {
        try
        {
          List<ServerConfig> serverConfigs = mSourceAccessor.readAllServerConfigurations(mDomainList);
          ZELog.backup.info("Starting doExport for Server configurations.");

          for (ServerConfig serverConfig : serverConfigs)
          {
            mDestinationAccessorWrapper.writeServerConfig(serverConfig.getTime(), serverConfig);
          }
        }
        catch (Exception e)
        {
          ZELog.backup.warn(Utils.exceptionToString(e));
        }
      }
      // The result is not used; the call is a checkpoint where errors gathered so far, such as a
      // missing domain from setDomainList, can stop the run as an OperationBlockingError.
      mExceptionReceiver.getLastException();

      // The same selector is used for the counting pass and the export pass, so both see the same
      // account versions.
      DateSelector mostRecentDateSelector = new MostRecentDateSelector();
      try
      {
        // A separate statistics object keeps this counting pass from adding to mExportStatistics;
        // only its checked-account count is copied as the total of active accounts. A
        // RuntimeException here is logged and leaves that total unset.
        ScanStatistics exportStatistics = new ScanAccountStatistics();
        CountAccountsVisitor       countAccountsStatsVisitor = new CountAccountsVisitor(exportStatistics);
        BackupAccountVisitor accountCounterVisitor = new BackupAccountVisitorProxy(countAccountsStatsVisitor);
        mSourceAccessor.visitAccounts(
            accountCounterVisitor,
            mExceptionReceiver,
            mostRecentDateSelector,
            mFilterBackupEnabledAccounts
        );
        mExportStatistics.setCountLocalActiveAccounts(exportStatistics.getCheckedAccounts());
      }
      catch (RuntimeException e)
      {
        ZELog.backup.warn(Utils.exceptionToString(e));
      }
      // The main pass uses the same filter as the count, so backup-enabled and domain limits apply
      // to both.
      mSourceAccessor.visitMultiAccounts(
          accountVisitor,
          mExceptionReceiver,
          mostRecentDateSelector,
          mFilterBackupEnabledAccounts
      );
      mExceptionReceiver.getLastException();

      // Reached only when no exception escaped the earlier steps, so "success" is never written
      // for a failed run.
      if (mDestinationAccessorWrapper.canWriteStatistics())
      {
        mDestinationAccessorWrapper.writeScanStatistics("success");
      }


    }
    finally
    {
      // The final feedback update and the end of the log context happen whether exec succeeds or
      // throws.
      mFeedbackProvider.update();
      CurrentLogContext.end();
    }
  }


  public void setSkipItems(boolean skipItems)
  {
    mSkipItems = skipItems;
  }

  /**
   * Each name is looked up. An unknown name, or one whose lookup throws, is recorded as
   * UnableToFindDomainError, which the next checkpoint in exec turns into a blocking error. For
   * two names with one unknown, one error is recorded, yet the filter is still set for both. An
   * empty set changes nothing.
   */
  public void setDomainList(Set<String> domainList)
  {
    for (String domainName : domainList)
    {
      Domain domain = null;
      try
      {
        domain = mProvisioning.getDomainByName(domainName);
      }
      catch (ZimbraException zalExc)
      {
        ZELog.backup.warn(Utils.exceptionToString(zalExc));
      }
      if (domain == null)
      {
        UnableToFindDomainError unableToFindDomainError = new UnableToFindDomainError(domainName);
        mExceptionReceiver.receiveException(unableToFindDomainError);
      }
    }
    if (domainList.isEmpty() == false)
    {
      mFilterBackupEnabledAccounts.setChildFilter(new FilterAccountsInDomain(domainList));
      mDomainList = new ArrayList<String>(domainList);
    }
  }

  /**
   * Forwarded to the trivial-IO handler, whose starting threshold is 100.
   */
  public void setReadErrorThreshold(Integer readErrorThreshold)
  {
    mExceptionReceiver.setReadErrorThreshold(readErrorThreshold);
  }

}
