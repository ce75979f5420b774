/*
 * For each backup account, decides whether the whole account is due for purge and then walks all
 * its items with a matching item visitor. An account whose most recent state is a deletion
 * starting at or before the cutoff is added to the account purge list, and all its items and
 * digests are queued. Otherwise each item is judged by ItemPurgeListVisitor against the same
 * cutoff. Both item visitors share the digest and item lists passed in here and are wrapped by the
 * PurgeItemsVisitorBuilder.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.backup.PurgeItemsVisitorBuilder;
import com.jalretia.utils.ExceptionReceiver;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AccountPurgeListVisitor extends BackupAccountVisitor
{
  final private AccountPurgeList mPurgeAccountList;
  final private BackupStoreAccessor mBackupStoreAccessor;
  final private ExceptionReceiver mExceptionReceiver;
  final private PurgeDigestList mWhiteDigestList;
  final private PurgeDigestList mPurgeDigestList;
  final private ItemPurgeList mPurgeItemsList;
  private PurgeItemsVisitorBuilder mPurgeItemsVisitorBuilder;
  /**
   * Compared directly with a state start time, so it acts as a cutoff instant in milliseconds.
   */
  final private long mDaysAgoInMs;

  public AccountPurgeListVisitor(
    AccountPurgeList accountPurgeList,
    BackupStoreAccessor backupStoreAccessor,
    ExceptionReceiver exceptionReceiver,
    PurgeDigestList whiteDigestList,
    PurgeDigestList purgeDigestList,
    ItemPurgeList purgeItemsList,
    PurgeItemsVisitorBuilder purgeItemsVisitorBuilder,
    long daysAgoInMs
  ) {
    mPurgeAccountList = accountPurgeList;
    mBackupStoreAccessor = backupStoreAccessor;
    mExceptionReceiver = exceptionReceiver;
    mWhiteDigestList = whiteDigestList;
    mPurgeDigestList = purgeDigestList;
    mPurgeItemsList = purgeItemsList;
    mPurgeItemsVisitorBuilder = purgeItemsVisitorBuilder;
    mDaysAgoInMs = daysAgoInMs;
  }

  @Override
  public void _visit(
    @NotNull BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo
  ) throws Exception
  {
    final MostRecentDateSelector mostRecentDateSelector = new MostRecentDateSelector();
    BackupItemVisitor itemPurgeListVisitor;
    // The && order matters: isDeletedMostRecentInSelectedState is asked only when a most recent
    // state exists.
    if (entry.getMetadata().hasStateOn(mostRecentDateSelector) &&
      entry.isDeletedMostRecentInSelectedState())
    {
      List<MetadataState> states = entry.getMetadata().get(mostRecentDateSelector);
      // Example: with a cutoff of 1000, a deletion starting at 900 queues the whole account, while
      // one starting at 1500 falls back to per-item checks.
      if ( states.get(0).getStart() <= mDaysAgoInMs )
      {
        mPurgeAccountList.append(entry.getId());
        itemPurgeListVisitor = createAddItemIntoPurgeVisitor();
        ZELog.backup.debug("Purge Account Visitor: added account " + entry.getId() + " in purge list.");
      } else {
        itemPurgeListVisitor = createItemPurgeVisitor();
      }
    } else {
      itemPurgeListVisitor = createItemPurgeVisitor();
      ZELog.backup.debug("Purge Account Visitor: skipped account " + entry.getId() + ".");
    }

    // Whichever branch was taken, the chosen visitor runs over the account's items across all
    // dates with no filtering.
    mBackupStoreAccessor.visitMultiItems(
      itemPurgeListVisitor,
      mExceptionReceiver,
      new AllDatesSelector(),
      new FilterPassAll<BackupItem>(),
      entry.getId()
    );
  }

  private BackupItemVisitor createItemPurgeVisitor()
  {
    return mPurgeItemsVisitorBuilder.buildVisitor(
      new ItemPurgeListVisitor(
        mWhiteDigestList,
        mPurgeDigestList,
        mPurgeItemsList,
        mDaysAgoInMs
      )
    );
  }

  private BackupItemVisitor createAddItemIntoPurgeVisitor()
  {
    return mPurgeItemsVisitorBuilder.buildVisitor(
      new AddItemIntoPurgeListVisitor(
        mWhiteDigestList,
        mPurgeDigestList,
        mPurgeItemsList
      )
    );
  }
}
