/*
 * Answers store-status questions as futures on top of a read-only backup store. Existence,
 * readability and writability return the root directory's own futures; validity, emptiness, lock
 * and case sensitivity run the matching CheckType check synchronously and turn its outcome into an
 * already completed promise.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.StoreInfo;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

public class LegacyBackupStoreInfo implements StoreInfo
{
  private final LegacyBackupStoreReadOnly mLegacyBackupStoreReadOnly;

  public LegacyBackupStoreInfo(final LegacyBackupStoreReadOnly legacyBackupStoreReadOnly)
  {
    mLegacyBackupStoreReadOnly = legacyBackupStoreReadOnly;
  }

  @Override
  public Future<Boolean, VfsError> exists()
  {
    return mLegacyBackupStoreReadOnly.getRoot().exists();
  }

  @Override
  public Future<Boolean, VfsError> isReadable()
  {
    return mLegacyBackupStoreReadOnly.getRoot().isReadable();
  }

  @Override
  public Future<Boolean, VfsError> isValid()
  {
    // The check runs before the promise is returned, so the future is already resolved; a blocking
    // error becomes false rather than a failed future, so the reason does not reach the caller.
    Promise<Boolean, VfsError> promise = new VfsPromise<Boolean>();
    try {
      mLegacyBackupStoreReadOnly.check(CheckType.CONSISTENCY);
      promise.setSuccess(true);
    } catch (OperationBlockingError operationBlockingError) {
      promise.setSuccess(false);
    }
    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isEmpty()
  {
    Promise<Boolean, VfsError> promise = new VfsPromise<Boolean>();
    try {
      // True means the EMPTY check raised no OperationBlockingError.
      mLegacyBackupStoreReadOnly.check(CheckType.EMPTY);
      promise.setSuccess(true);
    } catch (OperationBlockingError operationBlockingError) {
      promise.setSuccess(false);
    }
    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isWritable()
  {
    return mLegacyBackupStoreReadOnly.getRoot().isWriteable();
  }

  @Override
  public Future<Boolean, VfsError> isLockOk()
  {
    Promise<Boolean, VfsError> promise = new VfsPromise<Boolean>();
    try {
      // Only OperationBlockingError is caught; an unchecked exception from the check propagates
      // out of this method instead of completing the future.
      mLegacyBackupStoreReadOnly.check(CheckType.LOCK);
      promise.setSuccess(true);
    } catch (OperationBlockingError operationBlockingError) {
      promise.setSuccess(false);
    }
    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isCaseSensitive()
  {
    Promise<Boolean, VfsError> promise = new VfsPromise<Boolean>();
    try {
      mLegacyBackupStoreReadOnly.check(CheckType.CASE_SENSITIVE);
      promise.setSuccess(true);
    } catch (OperationBlockingError operationBlockingError) {
      promise.setSuccess(false);
    }
    return promise;
  }
}
