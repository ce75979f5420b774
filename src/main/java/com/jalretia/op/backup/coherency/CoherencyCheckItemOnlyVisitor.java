/*
 * Re-checks one backup item's metadata and, when the check throws, reports the error and asks the
 * store accessor to visit the same item id again with this visitor, so each retry re-enters _visit
 * recursively. A step counter caps this chain at ten visits, after which it logs a warning and
 * stops. The counter is never reset inside _visit, so a caller must call resetStep before starting
 * each new item.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.lib.log.ZELog;
import com.jalretia.utils.ExceptionReceiver;

public class CoherencyCheckItemOnlyVisitor extends BackupItemVisitor
{
  private final CoherencyCheckMetadataItem mCheckMetadata;
  private final BackupStoreReadOnlyAccessor mBackupStoreAccessor;
  private final ExceptionReceiver mExceptionReceiver;
  private final DateSelector mAllDatesSelector;
  /**
   * Set only in the constructor, so checks made from this visitor always pass accountDeleted as
   * false.
   */
  private boolean mAccountDeleted;
  private static final int MAX_VISITS = 10;
  private int mStep = 0;

  public CoherencyCheckItemOnlyVisitor(
    CoherencyCheckMetadataItem checkMetadata,
    BackupStoreReadOnlyAccessor backupStoreAccessor,
    ExceptionReceiver exceptionReceiver
  )
  {
    mCheckMetadata = checkMetadata;
    mBackupStoreAccessor = backupStoreAccessor;
    mExceptionReceiver = exceptionReceiver;
    mAccountDeleted = false;
    mAllDatesSelector = new AllDatesSelector();
  }

  @Override
  protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
    throws Exception
  {
    // Every nested retry increments the same counter: the first failing check runs at step 1 and
    // requests a revisit, and the eleventh entry logs and returns without checking.
    ++mStep;
    if(mStep > MAX_VISITS)
    {
      ZELog.backup.warn("Cannot fix backup item "+entry.getId().toString());
      return;
    }
    try
    {
      mCheckMetadata.checkMetadata(entry, contentAccessorFactory, mAccountDeleted);
    } catch(Throwable t)
    {
      mExceptionReceiver.receiveException(t);
      // The retry covers all dates of the item and re-enters this same _visit through the
      // accessor.
      mBackupStoreAccessor.visitItemById(this, mExceptionReceiver, mAllDatesSelector, entry.getId());
    }
  }

  /**
   * Returns this, so a caller can reset and pass the visitor in one expression.
   */
  public BackupItemVisitor resetStep()
  {
    mStep = 0;
    return this;
  }
}
