/*
 * Handles a missing-content error for a backup item by visiting that item again with the
 * content-check visitor and collecting any digests the fix produced. Rethrowing the incoming
 * throwable lets only that exception type be caught; all others go to the caller. The digests from
 * every handled exception build up in one set, which getNewDigests returns after the handling
 * pass.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.lib.Error.BackupItemContentNotAvailableException;
import com.jalretia.utils.ExceptionReceiver;

import java.util.HashSet;
import java.util.Set;

import org.openzal.zal.ZimbraItemId;

public class ContentNotAvailableHandler implements BackupStoreExceptionHandler
{
  private final BackupStoreAccessor          mBackupStoreAccessor;
  private final CheckBackupItemContentVisitor mCheckBackupItemContentVisitor;
  private final ExceptionReceiver            mLogExceptionReceiver;
  private final AllDatesSelector             mAllDatesSelector;
  /**
   * The set grows over the handler's lifetime; nothing here clears it.
   */
  private final HashSet<String>              mDigests;

  public ContentNotAvailableHandler(
    BackupStoreAccessor backupStoreAccessor,
    CheckBackupItemContentVisitor checkBackupItemContentVisitor
  )
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mCheckBackupItemContentVisitor = checkBackupItemContentVisitor;
    mLogExceptionReceiver = new EmptyExceptionReceiver();
    mAllDatesSelector = new AllDatesSelector();
    mDigests = new HashSet<String>();
  }

  @Override
  public boolean handleException(
    Throwable e,
    Set<Throwable> exceptions
  )
    throws Throwable
  {
    try
    {
      throw e;
    }
    catch( BackupItemContentNotAvailableException handledException )
    {
      String itemId = handledException.getId();

      // The item id carried by the exception is parsed as a ZimbraItemId, and the item is visited
      // across all dates.
      mBackupStoreAccessor.visitItemById(
        mCheckBackupItemContentVisitor,
        mLogExceptionReceiver,
        mAllDatesSelector,
        ZimbraItemId.fromString( itemId )
      );
      // The content fix reports null until its first resolve, e.g. when the visit above failed.
      Set<String> newDigests = mCheckBackupItemContentVisitor.getNewDigests();
      if( newDigests != null )
      {
        mDigests.addAll( newDigests );
      }
      return true;
    }
  }

  public Set<String> getNewDigests()
  {
    // Returns the live set, not a copy; exceptions handled later keep adding to it.
    return mDigests;
  }
}
