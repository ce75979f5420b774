/*
 * Checks that an item's parent folder can be read from the backup store, caching each parent's
 * outcome so that repeated checks need only one store visit. Parents that failed are remembered
 * with their first exception, which is rethrown on every later check, while parents that passed
 * return at once. resetCache clears both caches, and the shared exception receiver is reset at
 * each check so that earlier errors are not counted.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.lib.Error.ParentNotFoundInBackupException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.openzal.zal.ZimbraItemId;

public class CheckParentFolderConsistency
{
  private final BackupStoreAccessor mBackupStoreAccessor;
  private final EmptyExceptionReceiver mExceptionReceiver;
  private final Map<ZimbraItemId, Throwable> mBrokenParentsCache;
  private final HashSet<ZimbraItemId> mValidParentsCache;
  private final DateSelector mAllDatesSelector;
  private final CoherencyCheckFolderVisitor mCheckFolderVisitor;

  public CheckParentFolderConsistency(
    BackupStoreAccessor backupStoreAccessor,
    CoherencyCheckMetadataItem checkMetadata,
    EmptyExceptionReceiver exceptionReceiver)
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mExceptionReceiver = exceptionReceiver;
    mValidParentsCache = new HashSet<ZimbraItemId>();
    mBrokenParentsCache = new HashMap<ZimbraItemId, Throwable>();
    mCheckFolderVisitor = new CoherencyCheckFolderVisitor(exceptionReceiver);
    mAllDatesSelector = new AllDatesSelector();
  }

  public void checkParent(
    final ZimbraItemId itemId,
    final ZimbraItemId parentId) throws ParentNotFoundInBackupException
  {
    // The receiver is reset first so that exceptions from a previous check do not leak into this
    // one.
    mExceptionReceiver.reset();
    if (mBrokenParentsCache.containsKey(parentId))
    {
      throw new ParentNotFoundInBackupException(mBrokenParentsCache.get(parentId), itemId, parentId);
    }
    if (mValidParentsCache.contains(parentId))
    {
      return;
    }

    // The parent is visited across all dates with the folder visitor, and any exception it records
    // marks the parent as broken.
    mBackupStoreAccessor.visitItemById(mCheckFolderVisitor, mExceptionReceiver, mAllDatesSelector, parentId);

    if (mExceptionReceiver.hasExceptions())
    {
      // Only the first recorded exception is kept as the cause.
      Throwable exception = mExceptionReceiver.getExceptionList().get(0);
      mBrokenParentsCache.put(parentId, exception);
      throw new ParentNotFoundInBackupException(exception, itemId, parentId);
    }

    mValidParentsCache.add(parentId);
  }

  public void resetCache()
  {
    mValidParentsCache.clear();
    mBrokenParentsCache.clear();
  }
}
