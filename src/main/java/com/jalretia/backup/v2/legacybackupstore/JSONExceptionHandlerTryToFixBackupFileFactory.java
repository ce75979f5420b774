/*
 * Factory contract that builds a JSONExceptionHandlerTryToFixBackupFile bound to a given
 * BackupStoreAccessor.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.op.backup.JSONExceptionHandlerTryToFixBackupFile;

public interface JSONExceptionHandlerTryToFixBackupFileFactory {

  public JSONExceptionHandlerTryToFixBackupFile create(
      BackupStoreAccessor vaultStore
  );
}
