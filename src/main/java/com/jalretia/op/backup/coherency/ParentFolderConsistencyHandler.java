/*
 * Repairs a backup item whose parent folder cannot be found in the backup. For a
 * ParentNotFoundInBackupException it syncs or deletes the item's metadata, then revisits every
 * dated version of the item with the folder-parent visitor. Any other exception type escapes the
 * method unchanged. Errors raised during the repair go to a receiver created for each call, and
 * whether that receiver reports any decides if the original exception is added to the caller's
 * set.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreMetadataSync;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFiles;
import com.jalretia.lib.Error.ParentNotFoundInBackupException;

import java.util.Set;

import org.openzal.zal.ZimbraItemId;

public class ParentFolderConsistencyHandler
  implements BackupStoreExceptionHandler
{
  private final BackupStoreAccessor              mBackupStoreAccessor;
  private final FixItemFolderParentVisitor       mVisitor;
  private final LegacyBackupStoreMetadataSync    mMetadataSync;
  private final LegacyBackupStoreSaveCorruptedFiles mSaveCorruptedFiles;
  private final AllDatesSelector                 mAllDatesSelector;
  private final EmptyExceptionReceiver           mExceptionReceiver;

  public ParentFolderConsistencyHandler(
    BackupStoreAccessor backupStoreAccessorRead,
    FixItemFolderParentVisitor visitor,
    LegacyBackupStoreMetadataSync syncOrDelete,
    LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles)
  {
    mBackupStoreAccessor = backupStoreAccessorRead;
    mVisitor = visitor;
    mMetadataSync = syncOrDelete;
    mSaveCorruptedFiles = saveCorruptedFiles;
    mExceptionReceiver = new EmptyExceptionReceiver();
    mAllDatesSelector = new AllDatesSelector();
  }

  @Override
  public boolean handleException(
    Throwable throwable,
    Set<Throwable> exceptions
  )
    throws Throwable
  {
    // A fresh receiver on each call makes hasExceptions below reflect only this repair, not those
    // of earlier calls.
    EmptyExceptionReceiver exceptionReceiver = new EmptyExceptionReceiver();
    // rethrow to dispatch on the exception type; unhandled types propagate
    try
    {
      throw throwable;
    }
    catch(ParentNotFoundInBackupException e)
    {
      ZimbraItemId itemId = e.getItemId();
      mMetadataSync.syncOrDelete(itemId, exceptionReceiver);
      mBackupStoreAccessor.visitItemById(mVisitor, exceptionReceiver, mAllDatesSelector, itemId);
      // True is returned even when the repair reported errors; that outcome is recorded only by
      // adding the original exception to the set.
      if(exceptionReceiver.hasExceptions())
      {
        exceptions.add(e);
      }
      return true;
    }
  }
}
