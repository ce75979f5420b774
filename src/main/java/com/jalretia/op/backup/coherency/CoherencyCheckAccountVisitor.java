/*
 * Checks one backed up account at a time: it first walks all of the account's items across all
 * dates with the item visitor, then checks the account's own metadata. A failed metadata check is
 * recorded in the exception receiver and, when tryFix is set, handed to
 * CoherencyCheckAccountOnlyVisitor for repeated rechecks. The metadata checker also collects the
 * COS and domain lists that callers read after the walk.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.CoherencyCheckStatistics;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.lib.filters.FilterPassAll;

import java.util.ArrayList;
import java.util.List;

public class CoherencyCheckAccountVisitor
    extends BackupAccountVisitor
{
  private final BackupStoreReadOnlyAccessor mDestinationAccessor;
  private final CoherencyCheckExceptionReceiver mExceptionReceiver;
  private final CoherencyCheckItemVisitor mItemVisitor;
  private final CoherencyCheckMetadataAccount mCheckMetadata;
  private final CoherencyCheckStatistics mStatistics;
  private final boolean mTryFix;
  private final CoherencyCheckAccountOnlyVisitor mAccountOnlyVisitor;
  private final DateSelector mAllDatesSelector;

  public CoherencyCheckAccountVisitor(
      BackupStoreReadOnlyAccessor destinationAccessor,
      CoherencyCheckExceptionReceiver exceptionReceiver,
      CoherencyCheckItemVisitor itemVisitor,
      CoherencyCheckMetadataAccount checkMetadata,
      CoherencyCheckStatistics statistics,
      boolean tryFix
  )
  {
    mDestinationAccessor = destinationAccessor;
    mExceptionReceiver = exceptionReceiver;
    mItemVisitor = itemVisitor;
    mCheckMetadata = checkMetadata;
    mStatistics = statistics;
    mTryFix = tryFix;
    mAccountOnlyVisitor = new CoherencyCheckAccountOnlyVisitor(destinationAccessor, exceptionReceiver, checkMetadata);
    mAllDatesSelector = new AllDatesSelector();
  }

  @Override
  protected void _visit(
      BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo
  )
      throws Exception
  {
    // Stored before the item walk, so progress reports name the account currently being inspected.
    mStatistics.setLastAccount(entry.getId().getId());
    // The deletion flag and cache are set before visiting items so that state from the previous
    // account is not reused; the flag comes from the account's most recent selected state.
    mItemVisitor.setAccountDeleted(entry.isDeletedMostRecentInSelectedState());
    mItemVisitor.resetCache();
    mDestinationAccessor.visitItems(
        mItemVisitor,
        mExceptionReceiver,
        mAllDatesSelector,
        new FilterPassAll<>(),
        entry.getId()
    );

    try
    {
      // Runs after the item walk, so item anomalies are recorded even when the account's own
      // metadata check fails.
      mCheckMetadata.checkMetadata(entry);
    }
    catch(Throwable t)
    {
      mExceptionReceiver.receiveException(t);
      if(mTryFix) // If tryFix is enabled, revisit the account to try to fix it
      {
        mDestinationAccessor.visitAccountById(
            mAccountOnlyVisitor.resetStep(), // Call the simpler visitor
            mExceptionReceiver,
            mAllDatesSelector,
            entry.getId()
        );
      }
    }
  }

  /**
   * Returns copies, so callers can change the list without touching the checker's data.
   */
  public List<String> getCosList()
  {
    return new ArrayList<String>(mCheckMetadata.getCosList());
  }

  public List<String> getDomainList()
  {
    return new ArrayList<String>(mCheckMetadata.getDomainList());
  }
}
