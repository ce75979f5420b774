/*
 * Guice assisted-inject factory for LegacyBackupStoreMetadataSync. Its three parameters match by
 * type the three @Assisted constructor parameters, so each created instance gets its own
 * collaborators.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.op.backup.coherency.SyncMetadataZimbraAccountVisitor;
import com.jalretia.op.backup.scan.ScanOperationBackupItemSync;

public interface LegacyBackupStoreMetadataSyncFactory
{
  LegacyBackupStoreMetadataSync create(
    ScanOperationBackupItemSync backupItemSync,
    BackupStoreReadOnlyAccessor zimbraStoreAccessor,
    SyncMetadataZimbraAccountVisitor syncAccountVisitor
  );
}
