/*
 * Assisted-inject factory that builds a corrupted-file mover bound to the given
 * BackupStoreAccessor.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.BackupStoreAccessor;

public interface LegacyBackupStoreSaveCorruptedFilesFactory
{
  LegacyBackupStoreSaveCorruptedFiles create(BackupStoreAccessor backupStoreAccessor);
}
