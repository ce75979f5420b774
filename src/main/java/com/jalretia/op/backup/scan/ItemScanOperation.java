/*
 * Runs a backup scan for a chosen set of items in one account. The constructor builds a chain in
 * which one exception receiver is shared by a ModifiedItemVisitor for the default backup store, a
 * ScanOperationBackupItemSync that reads from the Zimbra accessor, and the
 * ItemScanOperationVisitor that drives that sync. exec checks the backup store, skips the account
 * when its class of service marks backup as disabled, then visits each requested item in the
 * backup store so it is re-synced. Items the sync failed on are written back through
 * WriteFailedItemsForAccountVisitor, and when the account is not yet in the backup the whole
 * account is scanned instead.
 */
package com.jalretia.op.backup.scan;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.backup.v2.ModifiedItemVisitor;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.BaseOperation;
import com.jalretia.op.FeedbackProvider;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationStopper;
import com.jalretia.op.backup.OperationStopperFactory;
import com.jalretia.op.backup.ZimbraAccessorFactory;
import com.jalretia.op.notifications.NotificationBuilderFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.ZimbraItemId;
import org.openzal.zal.exceptions.ZimbraException;

public class ItemScanOperation extends BaseOperation
{

  /**
   * Item ids within mAccountId; exec visits them in the iteration order of the Set passed in, and
   * exportParameters writes them out.
   */
  private final Set<Integer>                            mItemIds;
  private final OperationStopper                        mOperationStopper;
  private final BackupStoreReadOnlyAccessor             mZimbraAccessor;
  private final BackupStoreAccessor                     mBackupStoreAccessor;
  private final ItemScanOperationExceptionReceiver      mOperationExceptionReceiver;
  private final ItemScanOperationVisitor                mItemScanOperationVisitor;
  private final Provisioning                            mProvisioning;
  private final AccountScanOperationFactory             mAccountScanOperationFactory;
  /**
   * Zimbra account id; exec builds every ZimbraItemId from this one account.
   */
  private final String                                  mAccountId;

  @Inject
  public ItemScanOperation(
      Provisioning provisioning,
      MailboxManager mailboxManager,
      OperationStopperFactory operationStopperFactory,
      ZimbraAccessorFactory zimbraAccessorFactory,
      LegacyBackupStoreProvider backupStoreAccessorProvider,
      AccountScanOperationFactory accountScanOperationFactory,
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress,
      @Assisted("accountId") String accountId,
      @Assisted Set<Integer> itemIds)
  {
    // An empty set of additional notification addresses is passed here; exec forwards whatever
    // OperationInfo later returns to the fallback account scan.
    super(new OperationInfo(
        new OperationId(),
        "ItemScan",
        "Item Scan Operation",
        ModuleName.BACKUP,
        false,
        false,
        Collections.emptySet(),
        origin,
        requesterAddress,
        new OperationGroupSet(
            OperationGroup.BACKUP,
            OperationGroup.SCAN,
            OperationGroup.ITEM,
            OperationGroup.REAL_TIME_SCAN
        ),
        false,
        false
    ));

    mProvisioning = provisioning;
    mAccountScanOperationFactory = accountScanOperationFactory;
    mAccountId = accountId;

    OperationInfo operationInfo = getOperationInfo();
    mItemIds = itemIds;
    // The stopper is keyed by this operation's generated id, so it can only be created after super
    // has built the OperationInfo.
    mOperationStopper = operationStopperFactory.createOperationStopper(operationInfo.getId());
    mZimbraAccessor = zimbraAccessorFactory.createZimbraAccessor();
    mBackupStoreAccessor = backupStoreAccessorProvider.getDefaultStoreAccessor();

    // This single receiver is given to the ModifiedItemVisitor, the item visitor and every visit
    // call in exec, so all errors of one run are collected in one place.
    mOperationExceptionReceiver = new ItemScanOperationExceptionReceiver(mailboxManager);
    ModifiedItemVisitor modifiedItemVisitor = new ModifiedItemVisitor(
        mBackupStoreAccessor,
        mOperationExceptionReceiver,
        new ScanStatistics()
    );
    // Source is the Zimbra accessor and destination the default backup store; no delete visitor or
    // deleted-items filter is supplied, so only the per-item sync paths of
    // ScanOperationBackupItemSync apply to this operation.
    final ScanOperationBackupItemSync itemSync = new ScanOperationBackupItemSync(
        mZimbraAccessor,
        mBackupStoreAccessor,
        modifiedItemVisitor
    );
    mItemScanOperationVisitor = new ItemScanOperationVisitor(itemSync, mOperationExceptionReceiver);
  }

  @Override
  @NotNull
  public Container exportParameters()
  {
    // Inputs are stored under fixed keys; itemIdsSet holds the item ids as an int list.
    Container container = new ContainerImpl();
    OperationInfo operationInfo = getOperationInfo();
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());
    container.putListString("additionalNotificationAddresses", operationInfo.getAdditionalNotificationAddresses());
    container.putString("accountId", mAccountId);
    container.putListInt("itemIdsSet", mItemIds);

    return container;
  }

  @NotNull
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    return null;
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

  @Override
  public void exec() throws OperationBlockingError
  {
    // Binds log output to this operation; the finally block ends the context on every exit path,
    // including the early returns below.
    CurrentLogContext.begin().setOperation(this).freeze();
    try
    {
      // All five store checks run before any account lookup or item visit.
      mBackupStoreAccessor.check(CheckType.LOCK, CheckType.CONSISTENCY, CheckType.READ, CheckType.WRITE, CheckType.THRESHOLD);

      try
      {
          // A null account skips the disabled check and the items are still scanned; a
          // ZimbraException from the lookup instead ends the run without scanning anything.
          Account account = mProvisioning.getAccountById(mAccountId);
          if (account != null)
          {
              Cos cos = account.getCOS();
              String notes = cos.getAttr(ProvisioningImp.A_zimbraNotes, "");
              // Backup counts as disabled when the COS notes attribute contains the literal marker
              // ${ZxBackup_Disabled}; missing notes default to an empty string and so never match.
              if (!notes.isEmpty() && notes.contains("${ZxBackup_Disabled}"))
              {
                  ZELog.backup.debug("Skipping Item scan cause the backup is disabled for " + mAccountId);
                  return;
              }
          }
      } catch (ZimbraException e)
      {
          ZELog.backup.info("Unable to retrieve account: " + mAccountId);
          return;
      }

      for (Integer itemId : mItemIds)
      {
        // Each id pairs the operation's account with one item, e.g. item 257 becomes (mAccountId,
        // 257).
        ZimbraItemId id = new ZimbraItemId(mAccountId, itemId);
        try
        {
          // Visits the item's most recent backed-up version; for each item found, the visitor
          // re-syncs it from the Zimbra accessor.
          mBackupStoreAccessor.visitItemByIdIgnoreNotFound(
              mItemScanOperationVisitor,
              mOperationExceptionReceiver,
              new MostRecentDateSelector(),
              id
          );

          // Failed ids come from the ModifiedItemVisitor inside the sync; when there are any, they
          // are recorded by visiting the whole account with WriteFailedItemsForAccountVisitor.
          Collection<Integer> failedItems = mItemScanOperationVisitor.getFailedItems();
          if (!failedItems.isEmpty())
          {
            WriteFailedItemsForAccountVisitor writeFailedItemsVisitor = new WriteFailedItemsForAccountVisitor(
                mBackupStoreAccessor,
                failedItems
            );
            mBackupStoreAccessor.visitAccountById(
                writeFailedItemsVisitor,
                mOperationExceptionReceiver,
                new MostRecentDateSelector(),
                id.getAccountId()
            );
          }

        }
        catch(UnableToFindAccountInPathError unableToFindAccountInPathError)
        {
          // the account is not in the backup yet, so scan the whole account
          OperationInfo operationInfo = getOperationInfo();
          // The account scan runs in this thread inside the loop, and the loop does not break
          // afterwards, so the remaining item ids are still visited one by one.
          AccountScanOperation accountScanOperation = mAccountScanOperationFactory.create(
              operationInfo.getOrigin(),
              operationInfo.getRequesterAddress(),
              mAccountId,
              false,
              operationInfo.getAdditionalNotificationAddresses(),
              false
          );
          accountScanOperation.exec();
        }
      }
    }
    finally
    {
      CurrentLogContext.end();
    }
  }
}
