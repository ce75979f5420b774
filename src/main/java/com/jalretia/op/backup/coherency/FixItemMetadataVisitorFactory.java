package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFiles;

/**
 * Assisted-inject factory: the caller supplies the accessor and corrupted-file store; Guice
 * supplies the MetadataStatesCleaner.
 */
public interface FixItemMetadataVisitorFactory {

  FixItemMetadataVisitor create(
      BackupStoreAccessor backupStoreAccessor,
      LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles
  );
}
