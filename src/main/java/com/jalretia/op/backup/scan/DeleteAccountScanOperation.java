/*
 * Operation that removes, from the default backup store, the account stored under a given mailbox
 * id. It wraps the store accessor with its own ScanStatistics, visits the account found for that
 * mailbox id, and deletes it by its id. Errors from the visit go to an
 * AccountScanOperationExceptionReceiver, and after the visit only a blocking error is rethrown.
 * The log context is opened for the whole run and always closed.
 */
package com.jalretia.op.backup.scan;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.backup.v2.SmartScanOperationStoreAccessorWrapper;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.BaseOperation;
import com.jalretia.op.FeedbackBuilder;
import com.jalretia.op.FeedbackProvider;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationStopper;
import com.jalretia.op.backup.OperationStopperFactory;
import com.jalretia.op.notifications.NotificationBuilderFactory;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.MailboxManager;

public class DeleteAccountScanOperation extends BaseOperation
{
  public static final String OPERATION_NAME = "DeleteAccountScan";

  private final SmartScanOperationStoreAccessorWrapper     mBackupStoreAccessor;
  /**
   * Field initialisers run after the super constructor and before the constructor body. The
   * feedback builder reads mScanStatistics only when feedback is built, so the declaration order
   * of these two fields is not a problem.
   */
  private final ScanStatistics                          mScanStatistics           = new ScanStatistics();
  private final FeedbackProviderImpl                 mFeedbackProvider         = new FeedbackProviderImpl(
    new FeedbackBuilder()
    {
      @Override
      public Container buildFeedback()
      {
        return mScanStatistics.getContainer();
      }
    }
  );

  /**
   * Declared as the general ExceptionReceiver type, but always built as an
   * AccountScanOperationExceptionReceiver.
   */
  private final ExceptionReceiver mExceptionReceiver;
  private final int                                    mMboxId;
  private final OperationStopper                       mOperationStopper;
  private final boolean                                mIsDeep;

  @Inject
  public DeleteAccountScanOperation(
    MailboxManager zimbraManager,
    LegacyBackupStoreProvider backupStoreProvider,
    OperationStopperFactory operationStopperFactory,
    @Assisted("origin") String origin,
    @Assisted("requester") String requesterAddress,
    @Assisted("mboxId") int mboxId,
    @Assisted boolean isDeep,
    @Assisted Set<String> additionalNotificationAddresses)
  {
    // Compared with AccountScanOperation, ACCOUNT_SCAN is missing from the groups and mustNotify
    // is fixed to false.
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
        OperationGroup.REAL_TIME_SCAN),
      false,
      false));

    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
    // The wrapper must exist before the receiver, because the receiver is built on top of it in
    // the next step.
    mBackupStoreAccessor = new SmartScanOperationStoreAccessorWrapper(this, backupStoreProvider.getDefaultStoreAccessor(), mScanStatistics);

    mExceptionReceiver = new AccountScanOperationExceptionReceiver(
      zimbraManager,
      mBackupStoreAccessor
    );

    mMboxId = mboxId;
    mIsDeep = isDeep;
  }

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
    // The mailbox id is exported as a decimal string, for example 42 becomes "42", unlike the
    // boolean, which uses putBoolean.
    container.putString("mboxId", String.valueOf(mMboxId));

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

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    return null;
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return null;
  }

  public static final String sProgressTemplate =
    " -- \n"+
      " Current account:                  ${,currentAccount}\n";

  @Override
  public void exec() throws OperationBlockingError
  {
    CurrentLogContext.begin()
      .setOperation(this)
      .freeze();

    try
    {
      // Deletion runs inside the visitor callback, so each entry the store yields for this mailbox
      // id is deleted by its own account id through the wrapper.
      mBackupStoreAccessor.visitAccountByMailboxId(
        new BackupAccountVisitor() {
          @Override
          protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception {
            mBackupStoreAccessor.delete(entry.getId());
          }
        }, mExceptionReceiver,
        new MostRecentDateSelector(),
        mMboxId
      );

      // The return value is ignored; with this receiver only an OperationBlockingError found last
      // in its set is rethrown.
      mExceptionReceiver.getLastException();
    }
    finally
    {
      // Runs even when the visit or the deletion throws, so the log context opened at the start of
      // exec is always closed.
      CurrentLogContext.end();
    }
  }
}
