/*
 * Factory contract that builds the corrupted-backup-files handler from four objects supplied at
 * creation: a read-write store accessor, a read-only store accessor, the scan's item sync and the
 * operation info.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.backup.coherency.CorruptedBackupFilesHandlerImpl;
import com.jalretia.op.backup.scan.ScanOperationBackupItemSync;

public interface CorruptedBackupFilesHandlerFactory
{
  CorruptedBackupFilesHandlerImpl create(
      BackupStoreAccessor backupStoreAccessor,
      BackupStoreReadOnlyAccessor backupStoreReadOnlyAccessor,
      ScanOperationBackupItemSync backupItemSync,
      OperationInfo operationInfo
  );
}
