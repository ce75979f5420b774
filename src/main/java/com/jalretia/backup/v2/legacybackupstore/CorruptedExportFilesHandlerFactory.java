/*
 * Factory contract that builds the corrupted-export-files handler bound to one given store
 * accessor.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.op.backup.coherency.CorruptedExportFilesHandler;

public interface CorruptedExportFilesHandlerFactory
{
  CorruptedExportFilesHandler create(
      BackupStoreAccessor backupStoreAccessor
  );
}
