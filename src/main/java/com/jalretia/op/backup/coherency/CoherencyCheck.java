/*
 * Runs a coherency check over a backup store: it checks the store itself, walks each account that
 * the filter admits across all dates, then checks the server configurations and digests gathered
 * during that walk. The constructor links a chain of account visitors (log initialisation,
 * operation log, coherency account visitor, counting, feedback, stop check) and a parallel chain
 * behind the item visitor, so a single store walk both checks the data and reports progress. exec
 * is the entry point. Anomalies from every phase go into the shared exception receiver, which is
 * handed to the notification factories and read by getExceptionList. The counting visitors and
 * exec write into the shared statistics object, and the feedback visitors and exec both update the
 * shared feedback provider.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.CoherencyCheckStatistics;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToCheckCaseSensitiveError;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.BackupAccountLogInitializerVisitor;
import com.jalretia.op.BaseOperation;
import com.jalretia.op.FeedbackProvider;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.op.GenericOperationStopper;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationStopper;
import com.jalretia.op.backup.GenericOperationStopperFactory;
import com.jalretia.op.backup.LogOperationForAccountsVisitor;
import com.jalretia.op.backup.UpdateFeedbackOperationVisitor;
import com.jalretia.op.backup.visitors.CheckOperationStoppedVisitor;
import com.jalretia.op.backup.visitors.CountAccountsVisitor;
import com.jalretia.op.backup.visitors.CountItemsVisitor;
import com.jalretia.op.notifications.NotificationBuilderFactory;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Filter;

/**
 * This class scans the backed up accounts and items and reports discrepancies
 * with the available metadata
 */
public class CoherencyCheck
    extends BaseOperation
{
  /**
   * Shared with the feedback visitors of both chains and also updated directly by exec between
   * phases.
   */
  private final FeedbackProviderImpl                        mFeedbackProvider;
  /**
   * Built from this operation's id in the constructor and given to both stop-check visitors, so a
   * stop request can take effect during the walk.
   */
  private final GenericOperationStopper                     mOperationStopper;
  /**
   * Collects anomalies from the store check, the walk, the server configuration check and the
   * digest merge, and backs getExceptionList.
   */
  private final CoherencyCheckExceptionReceiver             mExceptionReceiver;
  /**
   * Coherency visitor in the middle of the account chain; exec reads its COS and domain lists
   * after the walk.
   */
  private final CoherencyCheckAccountVisitor                mAccountVisitor;
  /**
   * Head of the item chain; exec reads the digests it gathered once the walk is done.
   */
  private final CoherencyCheckItemVisitor                   mItemVisitor;
  private final CoherencyCheckServerConfigurations          mServerConfigurations;
  private final CoherencyCheckDigests                       mDigestsCheck;
  /**
   * Name placed in the OperationInfo built by the short constructor.
   */
  public static final  String                               OPERATION_NAME         = "doCoherencyCheck";
  /**
   * Progress text passed unchanged to both notification builder factories.
   */
  public static final  String                               sProgressTemplate      =
      " -- \n" +
      " Scanning account: ${0,numCheckedAccounts}/${??,numActiveBackupedAccounts}\n" +
      " Scanning item:    ${0,numCheckedItems}\n" +
      " Last account:     ${,lastAccount}\n" +
      " Checked digest:   ${0,numCheckedDigests}\n" +
      " Anomalies:        ${0,errors}";
  /**
   * Filled by the count visitors during the walk and by exec with the local active account count.
   */
  private final CoherencyCheckStatistics                    mCoherencyCheckStatistics;
  private final NewDigestsListener                          mNewDigestsListener;
  /**
   * Only passed on to the notification factories and exported as a parameter here.
   */
  private final boolean                                     mFixBackup;
  /**
   * Its name decides whether the new-digest listener is registered on it.
   */
  private final BackupStoreAccessor                         mDefaultDestinationAccessor;
  /**
   * Store that is checked, walked and exported under the "store" key.
   */
  private final BackupStoreAccessor                         mDestinationAccessorWithMetadataStateChecker;
  private final LegacyBackupStoreProvider                   mLegacyBackupStoreProvider;
  private final Filter<BackupAccount>                       mAccountFilter;
  /**
   * Head of the account chain built in the constructor; exec hands it to visitAccounts.
   */
  private final BackupAccountVisitor                        mCoherencyCheckAccountVisitor;
  private final AccountCounter                              mAccountCounter;

  public CoherencyCheck(
      @NotNull final BackupStoreAccessor defaultDestinationAccessor,
      @NotNull final BackupStoreAccessor destinationAccessorWithMetadataStateChecker,
      @NotNull final LegacyBackupStoreProvider legacyBackupStoreProvider,
      @NotNull final CoherencyCheckExceptionReceiver exceptionReceiver,
      @NotNull final Set<String> additionalNotificationAddresses,
      @NotNull final String origin,
      @NotNull final String requesterAddress,
      @NotNull final GenericOperationStopperFactory genericOperationStopperFactory,
      @NotNull final Filter<BackupAccount> accountFilter,
      @NotNull final AccountCounter accountCounter,
      @NotNull final CoherencyCheckDigests coherencyCheckDigests,
      @NotNull final FeedbackProviderImpl feedbackProvider,
      @NotNull final CoherencyCheckStatistics coherencyCheckStatistics,
      @NotNull final NewDigestsListener newDigestsListener,
      @NotNull final CoherencyCheckAccountVisitor coherencyCheckAccountVisitor,
      @NotNull final CoherencyCheckItemVisitor coherencyCheckItemVisitor,
      boolean fixBackup
  )

  {
    // Builds the OperationInfo with a fresh OperationId, the operation name, the BACKUP module and
    // the COHERENCY group, then delegates to the full constructor.
    this(
        new OperationInfo(
            new OperationId(),
            OPERATION_NAME,
            "Coherency Check",
            ModuleName.BACKUP,
            true,
            true,
            additionalNotificationAddresses,
            origin,
            requesterAddress,
            new OperationGroupSet(OperationGroup.COHERENCY),
            true, true
        ),
        defaultDestinationAccessor,
        destinationAccessorWithMetadataStateChecker,
        legacyBackupStoreProvider,
        exceptionReceiver,
        genericOperationStopperFactory,
        accountFilter,
        accountCounter,
        coherencyCheckDigests,
        feedbackProvider,
        coherencyCheckStatistics,
        newDigestsListener,
        coherencyCheckAccountVisitor,
        coherencyCheckItemVisitor,
        fixBackup
    );
  }

  public CoherencyCheck(
      OperationInfo operationInfo,
      @NotNull final BackupStoreAccessor defaultDestinationAccessor,
      @NotNull final BackupStoreAccessor destinationAccessorWithMetadataStateChecker,
      @NotNull final LegacyBackupStoreProvider legacyBackupStoreProvider,
      @NotNull final CoherencyCheckExceptionReceiver exceptionReceiver,
      @NotNull final GenericOperationStopperFactory genericOperationStopperFactory,
      @NotNull final Filter<BackupAccount> accountFilter,
      @NotNull final AccountCounter accountCounter,
      @NotNull final CoherencyCheckDigests coherencyCheckDigests,
      @NotNull final FeedbackProviderImpl feedbackProvider,
      @NotNull final CoherencyCheckStatistics coherencyCheckStatistics,
      @NotNull final NewDigestsListener newDigestsListener,
      @NotNull final CoherencyCheckAccountVisitor coherencyCheckAccountVisitor,
      @NotNull final CoherencyCheckItemVisitor coherencyCheckItemVisitor,
      boolean fixBackup
  )
  {
    super(operationInfo);
    mDefaultDestinationAccessor = defaultDestinationAccessor;
    mDestinationAccessorWithMetadataStateChecker = destinationAccessorWithMetadataStateChecker;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mAccountFilter = accountFilter;
    mAccountCounter = accountCounter;
    mDigestsCheck = coherencyCheckDigests;
    mFeedbackProvider = feedbackProvider;
    mCoherencyCheckStatistics = coherencyCheckStatistics;
    mNewDigestsListener = newDigestsListener;
    mFixBackup = fixBackup;

    // The stopper needs the id already stored by super, so it is built after the super call.
    mOperationStopper = genericOperationStopperFactory.buildGenericOperationStopper(getOperationInfo().getId());
    // Chain order set below: mCoherencyCheckAccountVisitor, logAccountVisitor, mAccountVisitor,
    // countAccountsVisitor, account feedback visitor, account stop check; for items: mItemVisitor,
    // countItemsVisitor, item feedback visitor, item stop check.
    CountAccountsVisitor countAccountsVisitor = new CountAccountsVisitor(mCoherencyCheckStatistics);
    CountItemsVisitor countItemsVisitor = new CountItemsVisitor(mCoherencyCheckStatistics);
    mExceptionReceiver = exceptionReceiver;
    mServerConfigurations = new CoherencyCheckServerConfigurations(mDestinationAccessorWithMetadataStateChecker, mExceptionReceiver);
    mItemVisitor = coherencyCheckItemVisitor;
    mItemVisitor.setChild(countItemsVisitor);
    BackupAccountVisitor logAccountVisitor = new LogOperationForAccountsVisitor(getOperationInfo());
    mAccountVisitor = coherencyCheckAccountVisitor;
    logAccountVisitor.setChild(mAccountVisitor);
    mAccountVisitor.setChild(countAccountsVisitor);
    UpdateFeedbackOperationVisitor<BackupAccount> updateFeedbackOperationAccountVisitor = new UpdateFeedbackOperationVisitor<BackupAccount>(mFeedbackProvider, 10);
    countAccountsVisitor.setChild(updateFeedbackOperationAccountVisitor);
    CheckOperationStoppedVisitor<BackupAccount> checkOperationStoppedAccountVisitor = new CheckOperationStoppedVisitor<BackupAccount>(mOperationStopper);
    CheckOperationStoppedVisitor<BackupItem> checkOperationStoppedItemVisitor = new CheckOperationStoppedVisitor<BackupItem>(mOperationStopper);
    UpdateFeedbackOperationVisitor<BackupItem> updateFeedbackOperationItemVisitor = new UpdateFeedbackOperationVisitor<BackupItem>(mFeedbackProvider, 500);
    countItemsVisitor.setChild(updateFeedbackOperationItemVisitor);
    updateFeedbackOperationItemVisitor.setChild(checkOperationStoppedItemVisitor);
    updateFeedbackOperationAccountVisitor.setChild(checkOperationStoppedAccountVisitor);
    // Placed at the head of the account chain, ahead of the operation log visitor.
    mCoherencyCheckAccountVisitor = new BackupAccountLogInitializerVisitor();
    mCoherencyCheckAccountVisitor.setChild(logAccountVisitor);
  }

  /**
   * Exports the requester details, the checked store's name and fixBackup; the name comes from the
   * metadata-checker accessor, not from the default one.
   */
  @Override
  @NotNull
  public Container exportParameters()
  {
    OperationInfo operationInfo = getOperationInfo();

    Container container = new ContainerImpl();
    container.putListString("additionalNotificationAddresses", operationInfo.getAdditionalNotificationAddresses());
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());
    container.putString("store", mDestinationAccessorWithMetadataStateChecker.getName());
    container.putBoolean("fixBackup", mFixBackup);
    return container;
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

  /**
   * Each call builds a new factory from this operation, the progress template, the exception
   * receiver, the legacy store provider and fixBackup, and adds the severity level.
   */
  @Override
  @NotNull
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    return new CoherencyCheckNotificationBuilderFactory(
        this,
        sProgressTemplate,
        mExceptionReceiver,
        mLegacyBackupStoreProvider,
        mFixBackup,
        severityLevel
    );
  }

  /**
   * Same inputs as the factory above, with includeSensitiveData in place of the severity level.
   */
  @Override
  @NotNull
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return new CoherencyCheckNotificationForFeedbackBuilderFactory(
        this,
        sProgressTemplate,
        mExceptionReceiver,
        mLegacyBackupStoreProvider,
        mFixBackup,
        includeSensitiveData
    );
  }

  @Override
  public void exec()
      throws OperationBlockingError
  {
    // Opens a dedicated, frozen log context for the run; the outer finally ends it whatever
    // happens below.
    CurrentLogContext.begin().setDedicatedLog(true).freeze();
    try
    {
      try
      {
        // Only UnableToCheckCaseSensitiveError is turned into a recorded anomaly; any other error
        // from this read, consistency and case-sensitivity check leaves exec before the walk
        // starts.
        mDestinationAccessorWithMetadataStateChecker.check(CheckType.READ, CheckType.CONSISTENCY, CheckType.CASE_SENSITIVE);
      }
      catch(UnableToCheckCaseSensitiveError ex)
      {
        mExceptionReceiver.receiveException(ex);
      }
      mExceptionReceiver.getLastException();

      try
      {
        // The listener goes on the default accessor only when that accessor's name is the default
        // store.
        if(mLegacyBackupStoreProvider.isDefaultStore(mDefaultDestinationAccessor.getName()))
        {
          mDefaultDestinationAccessor.registerListener(mNewDigestsListener);
        }
        try
        {
          // A failing count is logged as a warning, and the run continues without setting the
          // local active account count.
          mCoherencyCheckStatistics.setCountLocalActiveAccounts(mAccountCounter.count());
        }
        catch(RuntimeException e)
        {
          ZELog.backup.warn(Utils.exceptionToString(e));
        }

        // Feedback is refreshed before the walk and again after each later phase.
        mFeedbackProvider.update();
        // One walk over all dates of each account accepted by mAccountFilter drives the whole
        // account chain, whose coherency visitor in turn walks each account's items.
        mDestinationAccessorWithMetadataStateChecker.visitAccounts(mCoherencyCheckAccountVisitor, mExceptionReceiver, new AllDatesSelector(), mAccountFilter);
        mExceptionReceiver.getLastException();

        // Uses the COS and domain lists gathered by the account visitor, so it must run after
        // visitAccounts.
        mServerConfigurations.check(mAccountVisitor.getCosList(), mAccountVisitor.getDomainList());
        mFeedbackProvider.update();
        Set<String> usedDigests = mItemVisitor.getDigestList();

        // Digests seen on items are merged with the new digests held by the exception receiver,
        // and the union is checked against the listener.
        usedDigests.addAll(mExceptionReceiver.getNewDigests());

        mDigestsCheck.check(usedDigests, mNewDigestsListener);
        mFeedbackProvider.update();
        mExceptionReceiver.getLastException();
      }
      finally
      {
        // Runs even when a phase throws, so a registration made above is removed; note the
        // condition here tests the metadata-checker accessor's name.
        if(mLegacyBackupStoreProvider.isDefaultStore(mDestinationAccessorWithMetadataStateChecker.getName()))
        {
          mDefaultDestinationAccessor.unregisterListener(mNewDigestsListener);
        }
      }
    }
    finally
    {
      // Closes the log context opened at the start, even when a check throws.
      CurrentLogContext.end();
    }
  }

  /**
   * Anomalies recorded during exec, as held by the exception receiver.
   */
  public List<Throwable> getExceptionList()
  {
    return mExceptionReceiver.getExceptionList();
  }
}
