/*
 * Scans one account, identified by its id, against the default backup store. The constructor
 * builds a chain of visitors: a FilterVisitor around FilterBackupEnabledAccounts hands the account
 * to a SmartScanOperationZimbraAccountVisitor, then to an AccountStatisticsWriterVisitor and
 * finally to a stop check. Item-level work goes through a ScanOperationBackupItemSync built from a
 * deleted-item visitor and a modified-item visitor. One ScanStatistics instance is shared by the
 * store wrapper, the item visitors, the feedback provider and the notification factory, so live
 * progress and the final report read the same counters. exec runs the visit and then rethrows any
 * blocking error the exception receiver collected.
 */
package com.jalretia.op.backup.scan;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.DeletedItemVisitor;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.backup.v2.ModifiedItemVisitor;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.backup.v2.SmartScanOperationBackupAccountVisitor;
import com.jalretia.backup.v2.SmartScanOperationStoreAccessorWrapper;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.filters.FilterBackupEnabledAccounts;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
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
import com.jalretia.op.backup.FilterDeletedItemsFactory;
import com.jalretia.op.backup.OperationStopperFactory;
import com.jalretia.op.backup.UpdateFeedbackOperationVisitor;
import com.jalretia.op.backup.ZimbraAccessorFactory;
import com.jalretia.op.backup.visitors.CheckOperationStoppedVisitor;
import com.jalretia.op.backup.visitors.CountItemsVisitor;
import com.jalretia.op.notifications.NotificationBuilderFactory;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraId;

public class AccountScanOperation extends BaseOperation
{
  public static final String OPERATION_NAME = "AccountScan";
  /**
   * Read by AccountScanOperationExceptionReceiver as the limit it gives its
   * MaxTrivialIOHandlerExceptionHandler, so changing it changes the trivial I/O error allowance of
   * both scan operations in this package.
   */
  public static final int DEFAULT_MAX_TRIVIAL_ALLOWED = 100;

  private final GenericOperationStopper              mOperationStopper;
  private final BackupStoreReadOnlyAccessor                  mZimbraAccessor;
  /**
   * Wraps the default store accessor together with this operation and mScanStatistics; every store
   * access made by the visitors goes through this wrapper, not through the raw accessor.
   */
  private final SmartScanOperationStoreAccessorWrapper      mBackupStoreAccessor;
  /**
   * Collects errors from every visitor and from the account visit itself; exec asks it for the
   * last error after the visit finishes.
   */
  private final AccountScanOperationExceptionReceiver mExceptionReceiver;
  private final SmartScanOperationBackupAccountVisitor      mScanAccountVisitor;
  private final SmartScanOperationZimbraAccountVisitor      mZimbraAccountVisitor;
  private final ScanStatistics mScanStatistics;
  private final FeedbackProviderImpl  mFeedbackProvider;
  private final Provisioning mProvisioning;
  private final String mAccountId;
  private final FilterVisitor mFilterVisitor;
  /**
   * Kept only so that exportParameters can report it and so that the
   * SmartScanOperationBackupAccountVisitor receives it.
   */
  private final boolean                               mIsDeep;

  /**
   * All work is wiring. Nothing touches the store until exec runs, so the visitor graph must be
   * complete when the constructor returns.
   */
  @Inject
  public AccountScanOperation(
    Provisioning provisioning,
    MailboxManager zimbraManager,
    OperationStopperFactory operationStopperFactory,
    ZimbraAccessorFactory zimbraAccessorFactory,
    LegacyBackupStoreProvider backupStoreProvider,
    FilterDeletedItemsFactory filterDeletedItemsFactory,
    @Assisted("origin") String origin,
    @Assisted("requester") String requesterAddress,
    @Assisted("accountId") String accountId,
    @Assisted("isDeep") boolean isDeep,
    @Assisted Set<String> additionalNotificationAddresses,
    @Assisted("mustNotify") boolean mustNotify)

  {
    // Unlike DeleteAccountScanOperation, the group set here also includes ACCOUNT_SCAN, and
    // mustNotify is passed through from the caller rather than fixed to false.
    super(new OperationInfo(
      new OperationId(),
      OPERATION_NAME,
      "Account Scan Operation",
      ModuleName.BACKUP,
      true,
      true,
      additionalNotificationAddresses,
      origin,
      requesterAddress,
      new OperationGroupSet(OperationGroup.BACKUP,
        OperationGroup.SCAN,
        OperationGroup.ACCOUNT,
        OperationGroup.REAL_TIME_SCAN,
        OperationGroup.ACCOUNT_SCAN),
        mustNotify,
      false));

    mProvisioning = provisioning;
    mScanStatistics = new ScanStatistics();
    // The anonymous builder reads mScanStatistics each time feedback is built, so feedback always
    // reflects the current counters rather than a snapshot taken at construction.
    mFeedbackProvider = new FeedbackProviderImpl(
      new FeedbackBuilder()
      {
        @Override
        public Container buildFeedback()
        {
          return mScanStatistics.getContainer();
        }
      }
    );

    mAccountId = accountId;
    mIsDeep = isDeep;

    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
    mZimbraAccessor = zimbraAccessorFactory.createZimbraAccessor();
    mBackupStoreAccessor = new SmartScanOperationStoreAccessorWrapper(
      this,
      backupStoreProvider.getDefaultStoreAccessor(),
      mScanStatistics
    );

    // Unlike DeleteAccountScanOperation, the receiver is given the raw default store accessor, not
    // mBackupStoreAccessor.
    mExceptionReceiver = new AccountScanOperationExceptionReceiver(
      zimbraManager,
      backupStoreProvider.getDefaultStoreAccessor());

    CountItemsVisitor                        countItemsVisitor                     = new CountItemsVisitor<>(mScanStatistics);
    // The 100 is handed to UpdateFeedbackOperationVisitor together with the feedback provider.
    UpdateFeedbackOperationVisitor<BackupItem> updateFeedbackOperationItemVisitor = new UpdateFeedbackOperationVisitor<>(mFeedbackProvider, 100);
    BackupItemVisitor deletedItemVisitor                     = new DeletedItemVisitor(mBackupStoreAccessor, mExceptionReceiver);
    ModifiedItemVisitor modifyItemVisitor                      = new ModifiedItemVisitor(mBackupStoreAccessor, mExceptionReceiver,mScanStatistics);
    CheckOperationStoppedVisitor<BackupAccount>                checkOperationStoppedAccountVisitor   = new CheckOperationStoppedVisitor<>(mOperationStopper);
    // This one instance is attached to both the modified-item chain and the deleted-item visitor,
    // so both item paths share a single stop check.
    CheckOperationStoppedVisitor<BackupItem>    checkOperationStoppedItemVisitor      = new CheckOperationStoppedVisitor<>(mOperationStopper);

    // The three children are linked through the value that each setChild call returns, so the
    // order written here is the order in which they are attached.
    modifyItemVisitor.setChild(countItemsVisitor)
      .setChild(updateFeedbackOperationItemVisitor)
      .setChild(checkOperationStoppedItemVisitor);

    // Holds both item visitors plus the filterDeletedItemsFactory; it is reachable only through
    // mScanAccountVisitor, which is built next.
    ScanOperationBackupItemSync backupItemSync = new ScanOperationBackupItemSync(
      mZimbraAccessor,
      mBackupStoreAccessor,
      deletedItemVisitor,
      modifyItemVisitor,
      filterDeletedItemsFactory
    );

    mScanAccountVisitor = new SmartScanOperationBackupAccountVisitor(
      zimbraManager,
      backupItemSync,
      mExceptionReceiver,
      mIsDeep
    );

    mFilterVisitor = new FilterVisitor(new FilterBackupEnabledAccounts(mProvisioning));

    // Receives mScanAccountVisitor, so account-level visiting and item syncing are nested: this
    // visitor is the entry point below the filter.
    mZimbraAccountVisitor = new SmartScanOperationZimbraAccountVisitor(
      zimbraManager,
      mBackupStoreAccessor,
      mScanAccountVisitor,
      mExceptionReceiver
    );
    AccountStatisticsWriterVisitor accountStatisticsWriterVisitor = new AccountStatisticsWriterVisitor(mBackupStoreAccessor);

    // These four links complete the graph. The order is filter, then account visitor, then
    // statistics writer, then stop check. Leaving out a link silently drops every step after it.
    mFilterVisitor.setChild(mZimbraAccountVisitor);
    mZimbraAccountVisitor.setChild(accountStatisticsWriterVisitor);
    accountStatisticsWriterVisitor.setChild(checkOperationStoppedAccountVisitor);
    deletedItemVisitor.setChild(checkOperationStoppedItemVisitor);
  }

  /**
   * Captures the assisted constructor inputs under string keys. The requester is stored under
   * requesterAddress, although its assisted name is requester, and mustNotify is not exported.
   */
  @Override
  @NotNull
  public Container exportParameters()
  {
    Container container = new ContainerImpl();
    OperationInfo operationInfo = getOperationInfo();

    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());
    container.putListString("additionalNotificationAddresses", operationInfo.getAdditionalNotificationAddresses());
    container.putBoolean("isDeep", mIsDeep);
    container.putString("accountId", mAccountId);

    return container;
  }

  @NotNull
  @Override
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

  /**
   * Shared with both notification factories below; nothing else in this class reads it.
   */
  public static final String sProgressTemplate =
    " -- \n"+
      " Current account:                  ${,currentAccount}\n"+
      " Item scanned:                     ${0,numCheckedItems}\n" +
      " Item updated/new/unique:          ${0,numUpItems}/${0,numNewItems}/${0,numContentFiles}\n" +
      " Items per second:                 ${??,itemsPerSecond}\n";

  /**
   * The severity level is ignored, and each call builds a new factory over the same receiver and
   * statistics.
   */
  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    return new AccountScanOperationNotificationBuilderFactory(
      this,
      sProgressTemplate,
      mExceptionReceiver,
      mScanStatistics
    );
  }

  /**
   * Built the same way as getNotificationBuilderFactory; includeSensitiveData does not change the
   * result.
   */
  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return new AccountScanOperationNotificationBuilderFactory(
      this,
      sProgressTemplate,
      mExceptionReceiver,
      mScanStatistics
    );
  }

  /**
   * Runs on the caller's thread. The log context is opened before any work and always closed in
   * the finally block, even when the store check or the visit throws.
   */
  @Override
  public void exec() throws OperationBlockingError
  {
    CurrentLogContext.begin()
      .setOperation(this)
      .freeze();

    try
    {
      // Checks the store in five ways before any visit, so a store that fails a check stops the
      // scan before a single item is read.
      mBackupStoreAccessor.check(CheckType.LOCK, CheckType.CONSISTENCY, CheckType.READ, CheckType.WRITE, CheckType.THRESHOLD);

      // Built inside the try, so a malformed id string still gets the log context closed.
      ZimbraId accountId = new ZimbraId(mAccountId);

      // Refreshes statistics and then feedback once before the visit starts, so a progress query
      // made at the very start already sees initialised counters.
      mScanStatistics.update();
      mFeedbackProvider.update();

      // Visits only the account with this id. Errors raised during the visit go to
      // mExceptionReceiver instead of propagating here, and MostRecentDateSelector is passed to
      // pick among dated entries.
      mZimbraAccessor.visitAccountById(
        mFilterVisitor,
        mExceptionReceiver,
        new MostRecentDateSelector(),
        accountId
      );

      // The return value is ignored. The receiver defined in this package rethrows only an
      // OperationBlockingError, so other collected errors end exec normally.
      mExceptionReceiver.getLastException();
    }
    finally
    {
      CurrentLogContext.end();
    }
  }

  /**
   * Returns the receiver's list. With AccountScanOperationExceptionReceiver that list is a fresh
   * copy in the order the errors were collected.
   */
  @VisibleForTesting
  public List<Throwable> getExceptions()
  {
    return mExceptionReceiver.getExceptionList();
  }

  @VisibleForTesting
  public ScanStatistics getStatistics() { return mScanStatistics; }
}
