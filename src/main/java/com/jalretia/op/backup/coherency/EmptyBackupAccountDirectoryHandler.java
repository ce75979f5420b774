/*
 * Handles the error for an empty backup account by deleting that account's directory under the
 * store root. Any other error is passed on.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.lib.Error.EmptyBackupAccount;

import java.util.Set;

public class EmptyBackupAccountDirectoryHandler implements BackupStoreExceptionHandler {

  private final BackupStoreAccessor mBackupStoreAccessor;

  public EmptyBackupAccountDirectoryHandler(BackupStoreAccessor backupStoreAccessor) {
    mBackupStoreAccessor = backupStoreAccessor;
  }

  @Override
  public boolean handleException(
      Throwable exception,
      Set<Throwable> exceptionChain
  ) throws Throwable {
    try {
      // Throwing the error and catching it again picks out the EmptyBackupAccount case by type;
      // any other throwable leaves the method unchanged.
      throw exception;
    } catch (EmptyBackupAccount e) {
      // The path removed is root/accounts/<account id>, together with everything inside it.
      mBackupStoreAccessor.getRoot().resolveDirectory("accounts")
          .resolveDirectory(e.getAccountId().getId())
          .removeRecursive();
      return true;
    }

  }
}
