/*
 * Backup store exception handler for a coherency error that reports orphaned content. It logs the
 * blob's digest, moves the blob out of the backup through LegacyBackupStoreSaveCorruptedFiles, and
 * reports the error as handled.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.backup.coherency.CoherencyCheckFoundOrphanedContent;

import java.util.Set;

public class OrphanedBlobHandler implements BackupStoreExceptionHandler
{
  private final LegacyBackupStoreSaveCorruptedFiles mSaveCorruptedFiles;

  public OrphanedBlobHandler(LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles)
  {
    mSaveCorruptedFiles = saveCorruptedFiles;
  }

  @Override
  public boolean handleException(Throwable e, Set<Throwable> seenExceptions) throws Throwable
  {
    try {
      // Rethrowing e lets the catch clause select by type. Any other throwable leaves this method
      // unchanged to the caller.
      throw e;
    } catch(CoherencyCheckFoundOrphanedContent exception) {
      ZELog.backup.info("Moving orphaned blob " + exception.getDigest() + " out of backup");
      mSaveCorruptedFiles.moveOrphanedBlob(exception.getDigestPath());
      return true;
    }
  }
}
