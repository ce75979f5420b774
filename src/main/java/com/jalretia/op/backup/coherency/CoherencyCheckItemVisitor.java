/*
 * Runs the metadata coherency check on each visited backup item and sends any failure to the
 * exception receiver instead of propagating it. When tryFix is set, a failure also triggers a
 * revisit of the same item id, across all dates, through one shared CoherencyCheckItemOnlyVisitor.
 * That visitor is reset to step zero first, so each failing item gets its own retry budget. The
 * visitor also exposes the digests collected by the metadata checker, the account-deleted flag
 * used by later checks, and the checker's cache reset.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.ReadInfo;

import java.util.Set;

public class CoherencyCheckItemVisitor extends BackupItemVisitor
{
  private final CoherencyCheckMetadataItem              mCheckMetadata;
  private final BackupStoreReadOnlyAccessor             mBackupStoreAccessor;
  private final CoherencyCheckExceptionReceiver         mExceptionReceiver;
  private final boolean                                 mTryFix;
  /**
   * Built once and reused for every item, sharing this visitor's checker, accessor and receiver.
   */
  private final CoherencyCheckItemOnlyVisitor           mItemOnlyVisitor;
  /**
   * Applies only to checks made after setAccountDeleted; the item-only visitor keeps its own flag.
   */
  private       boolean                                 mAccountDeleted;
  private final DateSelector                            mAllDatesSelector;

  public CoherencyCheckItemVisitor(
      CoherencyCheckMetadataItem checkMetadata,
      BackupStoreReadOnlyAccessor backupStoreAccessor,
      CoherencyCheckExceptionReceiver exceptionReceiver,
      boolean tryFix
  )
  {
    mCheckMetadata = checkMetadata;
    mBackupStoreAccessor = backupStoreAccessor;
    mExceptionReceiver = exceptionReceiver;
    mTryFix = tryFix;
    mAccountDeleted = false;
    mItemOnlyVisitor = new CoherencyCheckItemOnlyVisitor(
        checkMetadata,
        backupStoreAccessor,
        exceptionReceiver);
    mAllDatesSelector = new AllDatesSelector();
  }

  @Override
  protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
    throws Exception
  {
    try
    {
      mCheckMetadata.checkMetadata(entry, contentAccessorFactory, mAccountDeleted);
    } catch(Throwable t)
    {
      mExceptionReceiver.receiveException(t);
      if(mTryFix)
      {
        // resetStep runs before the accessor call, so the shared counter starts at zero for this
        // item.
        mBackupStoreAccessor.visitItemById(mItemOnlyVisitor.resetStep(), mExceptionReceiver, mAllDatesSelector, entry.getId());
      }
    }
  }

  public Set<String> getDigestList()
  {
    // Returns the checker's own set, which holds digests gathered across every item checked so
    // far.
    return mCheckMetadata.getDigestList();
  }

  public void setAccountDeleted(boolean accountDeleted)
  {
    mAccountDeleted = accountDeleted;
  }

  public void resetCache()
  {
    mCheckMetadata.resetCache();
  }
}
