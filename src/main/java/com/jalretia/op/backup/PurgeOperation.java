/*
 * Runs a backup purge as an operation managed by the operation framework. The constructor works
 * out the retention cutoff from the day selector and clock, and it creates the shared
 * PurgeStatistics object, which the feedback provider, the wrapped store accessor and the
 * notification factories all read from. exec then checks the store and walks every account through
 * a chain of visitors. That walk fills the account and item purge lists and two temporary digest
 * files. A PurgeExecutor then deletes what those lists select. Errors are funnelled into a
 * PurgeOperationExceptionReceiver, which is polled between phases.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.AccountPurgeList;
import com.jalretia.backup.v2.AccountPurgeListVisitor;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.ItemPurgeList;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.PurgeDigestList;
import com.jalretia.backup.v2.PurgeExecutor;
import com.jalretia.backup.v2.PurgeFactory;
import com.jalretia.backup.v2.PurgeOperationNotificationBuilderFactory;
import com.jalretia.backup.v2.PurgeOperationNotificationForFeedbackBuilderFactory;
import com.jalretia.backup.v2.PurgeStatistics;
import com.jalretia.backup.v2.PurgeStoreAccessorWrapper;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.UnableToCheckCaseSensitiveError;
import com.jalretia.lib.SynchronizedContainer;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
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
import com.jalretia.op.OperationManager;
import com.jalretia.op.OperationStopper;
import com.jalretia.op.backup.coherency.CoherencyCheckFactory;
import com.jalretia.op.notifications.NotificationBuilderFactory;

import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class PurgeOperation
  extends BaseOperation
{
  private final BackupStoreAccessor mBackupStoreAccessor;
  private final Container                         mParameters;
  private final FeedbackProviderImpl              mFeedbackProvider;
  private final GenericOperationStopper           mOperationStopper;
  private final PurgeOperationExceptionReceiver   mExceptionReceiver;
  private final Directory                         mBackupDirectory;
  private final AccountPurgeList                  mPurgeAccountsList;
  private final ItemPurgeList                     mPurgeItemsList;
  private final PurgeStatistics                   mPurgeStatistics;
  private final Clock                             mClock;
  private final OperationManager                  mOperationManager;
  private final CoherencyCheckFactory             mCoherencyCheckFactory;
  private final long                              mDayOfPurgeReferanceInMs;

  public PurgeOperation(
    BackupStoreAccessor backupStoreAccessor,
    String origin,
    String requesterAddress,
    Set<String> additionalNotificationAddresses,
    PurgeDaysSelector purgeDaysSelector,
    OperationBlockingErrorHandler operationBlockingErrorHandler,
    JSONExceptionHandler jsonExceptionHandler,
    OperationManager operationManager,
    CoherencyCheckFactory coherencyCheckFactory
  )
  {
    // Delegates to the full constructor using the real system clock, ActualClock.sInstance.
    this(
      backupStoreAccessor,
      origin,
      requesterAddress,
      additionalNotificationAddresses,
      ActualClock.sInstance,
      purgeDaysSelector,
      operationBlockingErrorHandler,
      jsonExceptionHandler,
      operationManager,
      coherencyCheckFactory
    );
  }
  /**
   * Differs from the other constructor only in taking the Clock that the retention cutoff is
   * computed from.
   */
  public PurgeOperation(
    BackupStoreAccessor backupStoreAccessor,
    String origin,
    String requesterAddress,
    Set<String> additionalNotificationAddresses,
    Clock clock,
    PurgeDaysSelector purgeDaysSelector,
    OperationBlockingErrorHandler operationBlockingErrorHandler,
    JSONExceptionHandler jsonExceptionHandler,
    OperationManager operationManager,
    CoherencyCheckFactory coherencyCheckFactory
  )
  {
    super(
      new OperationInfo(
        new OperationId(),
        "DoPurge",
        "Purge",
        ModuleName.BACKUP,
        true,
        true,
        additionalNotificationAddresses,
        origin,
        requesterAddress,
        new OperationGroupSet(OperationGroup.PURGE),
        true,
        false
      )
    );
    mClock = clock;
    mOperationManager = operationManager;
    mCoherencyCheckFactory = coherencyCheckFactory;
    // Computed once, here, so every phase of exec compares against the same cutoff; exec rejects
    // any value of zero or below before visiting accounts.
    mDayOfPurgeReferanceInMs = purgeDaysSelector.getDaysAgoFrom(mClock);

    mPurgeStatistics = new PurgeStatistics();
    // A failed account count sets the total to zero instead of aborting construction, so the
    // progress line then shows scanned accounts out of 0.
    try
    {
      mPurgeStatistics.setTotalAccount(backupStoreAccessor.countLocalActiveAccounts());
    }
    catch (RuntimeException e)
    {
      mPurgeStatistics.setTotalAccount(0);
    }
    catch (OperationBlockingError operationBlockingError)
    {
      mPurgeStatistics.setTotalAccount(0);
    }

    mFeedbackProvider = new FeedbackProviderImpl(
      new FeedbackBuilder()
      {
        @Override
        public Container buildFeedback()
        {
          // Built on each request from the shared statistics, so feedback always reflects the
          // counters at the moment it is asked for.
          return mPurgeStatistics.getStatistics();
        }
      }
    );

    mPurgeStatistics.setVersions();
    // All store calls in exec go through this wrapper, which is handed the shared statistics
    // object, while the directory path and root below are read from the unwrapped accessor.
    mBackupStoreAccessor = new PurgeStoreAccessorWrapper(backupStoreAccessor, mPurgeStatistics);
    mParameters = new SynchronizedContainer();
    // The exported parameters carry only the backup directory path, held in a synchronized
    // container.
    mParameters.putString("backupDirectory", backupStoreAccessor.getRoot().getPath().toString());
    mExceptionReceiver = new PurgeOperationExceptionReceiver(operationBlockingErrorHandler, jsonExceptionHandler);
    mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());
    mBackupDirectory = backupStoreAccessor.getRoot();
    mPurgeAccountsList = new AccountPurgeList();
    mPurgeItemsList = new ItemPurgeList();
  }

  @Override
  @NotNull
  public Container exportParameters()
  {
    return mParameters;
  }

  @Override
  @NotNull
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @NotNull
  @Override
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    // A new factory is made on each call and handed this operation, the receiver, the statistics
    // and the backup path, so any notification reflects the state at that time.
    return new PurgeOperationNotificationBuilderFactory(this,
                                                        mExceptionReceiver,
                                                        mPurgeStatistics,
                                                        mBackupDirectory.getPath(),
                                                        severityLevel);
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return new PurgeOperationNotificationForFeedbackBuilderFactory(this,
                                                                   mExceptionReceiver,
                                                                   mPurgeStatistics,
                                                                   mBackupDirectory.getPath(),
                                                                   includeSensitiveData);
  }

  /**
   * The order of phases is store check, retention check, account visit, closing of the digest
   * lists, purge, and then writing the statistics. The receiver is polled between phases so a
   * recorded blocking error stops the work before the next phase begins.
   */
  @Override
  public void exec()
    throws OperationBlockingError
  {
    // Both digest lists are temporary files in the backup directory; the outer finally removes
    // them on every exit path.
    final PurgeDigestList whiteDigestList = new PurgeDigestList(mBackupDirectory, "white_digest_list.tmp");
    final PurgeDigestList purgeDigestList = new PurgeDigestList(mBackupDirectory, "purge_digest_list.tmp");
    final PurgeItemsVisitorBuilder purgeItemsVisitorBuilder = new PurgeItemsVisitorBuilder(mPurgeStatistics,
                                                                                    mFeedbackProvider,
                                                                                    mOperationStopper,
                                                                                    getOperationInfo()
                                                                                      .getId());
    LogOperationForAccountsVisitor logAccountVisitor = new LogOperationForAccountsVisitor(getOperationInfo());
    final AccountPurgeListVisitor accountVisitor = new AccountPurgeListVisitor(mPurgeAccountsList,
                                                                         mBackupStoreAccessor,
                                                                         mExceptionReceiver,
                                                                         whiteDigestList,
                                                                         purgeDigestList,
                                                                         mPurgeItemsList,
                                                                         purgeItemsVisitorBuilder,
                                                                         mDayOfPurgeReferanceInMs
    );
    // Wraps the account visitor with progress, stop handling and per-account logging; the inner
    // AccountPurgeListVisitor does the actual filling of the purge lists.
    BackupAccountVisitor purgeAccountVisitor = new PurgeAccountsVisitorBuilder(mPurgeStatistics,
                                                                         mFeedbackProvider,
                                                                         mOperationStopper,
                                                                         logAccountVisitor).buildVisitor(accountVisitor);
    // Binds this operation to the logging context for the rest of exec; the matching end call is
    // in the outer finally.
    CurrentLogContext.begin().setOperation(this).freeze();
    try
    {
      try
      {
        // Any failure other than the case-sensitivity check propagates out of exec before anything
        // is visited or deleted.
        mBackupStoreAccessor.check(
          CheckType.LOCK,
          CheckType.CONSISTENCY,
          CheckType.READ,
          CheckType.WRITE,
          CheckType.CASE_SENSITIVE
        );
      }
      catch (UnableToCheckCaseSensitiveError unableToCheckCaseSensitiveError)
      {
        // A failed case-sensitivity check is only recorded, so the purge goes on unless a later
        // poll of the receiver turns it into an error.
        mExceptionReceiver.receiveException(unableToCheckCaseSensitiveError);
      }

      // Zero counts as invalid here as well as negative values.
      if (mDayOfPurgeReferanceInMs <= 0)
      {
        ZELog.backup.crit("Purge Operation stopped: Invalid days retention.");
        mExceptionReceiver.receiveException(new InvalidPurgeRetention(mDayOfPurgeReferanceInMs));
        // Polling right after recording lets the receiver abort before any account is visited,
        // unless continue-after-exception is set.
        mExceptionReceiver.getLastException();
      }
      try
      {
        ZELog.backup.info("Started Purge Operation at " + new Date().toString());

        // Visits every account through the wrapped visitor, since FilterPassAll lets all of them
        // through; errors during the visit go to the receiver instead of ending the loop.
        mBackupStoreAccessor.visitAccounts(
          purgeAccountVisitor,
          mExceptionReceiver,
          new MostRecentDateSelector(),
          new FilterPassAll<>()
        );
        // Closed after every account has been visited and before the lists are handed to
        // PurgeFactory, so the purge phase works from complete lists.
        whiteDigestList.close();
        purgeDigestList.close();

        // Checked before building the factory so that errors from the visit can stop the run
        // before any deletion.
        mExceptionReceiver.getLastException();
        PurgeFactory purgeFactory = new PurgeFactory(
          whiteDigestList,
          purgeDigestList,
          mPurgeItemsList,
          mPurgeAccountsList,
          mOperationStopper,
          mBackupStoreAccessor,
          mDayOfPurgeReferanceInMs
        );
        final PurgeExecutor purgeExecutor = new PurgeExecutor(purgeFactory, mExceptionReceiver, mFeedbackProvider);
        purgeExecutor.purge();

        ZELog.backup.info("Complete Purge Operation at " + new Date().toString());
        mExceptionReceiver.getLastException();
      }
      finally
      {
        // Runs even when the visit or purge throws, so partial counts are still saved whenever the
        // store allows writing them.
        if (mBackupStoreAccessor.canWriteStatistics())
        {
          mBackupStoreAccessor.writePurgeStatistics(mPurgeStatistics);
        }
      }
      mFeedbackProvider.update();
      // Final poll after the feedback update, so an error recorded late still fails the operation
      // after the statistics have been saved.
      mExceptionReceiver.getLastException();
    }
    catch (StoppedByUserError stoppedByUserError)
    {
      // A user stop is rethrown unchanged; the finally block below still ends the log context and
      // deletes the temporary files.
      throw stoppedByUserError;
    }
    finally
    {
      CurrentLogContext.end();
      purgeDigestList.remove();
      whiteDigestList.remove();
    }
  }

  /**
   * Passed through to the receiver, which also forwards it to its JSON handler.
   */
  public void setContinueAfterException(boolean continueAfterException)
  {
    mExceptionReceiver.setContinueAfterException(continueAfterException);
  }

  /**
   * Placeholders name statistic keys such as numPurgedAccounts; the account line shows checked
   * accounts against the total counted in the constructor.
   */
  public static final String sProgressTemplate = new StringBuilder()
    .append(" -- \n")
    .append(" Purged Accounts:                  ${0,numPurgedAccounts}\n")
    .append(" Purged Items:                     ${0,numPurgedItems}\n")
    .append(" Purged Digests:                   ${0,numPurgedDigests}\n")
    .append(" Purged Server Configurations:     ${0,numPurgedServerConf}\n")
    .append(" Account scanned:                  ${0,numCheckedAccounts}/${0,numTotalAccounts}\n")
    .append(" Item scanned:                     ${0,numCheckedItems}\n")
    .append(" Items per second:                 ${??,itemsPerSecond}\n")
    .toString();

}
