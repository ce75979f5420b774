/*
 * Recovers from an unreadable metadata file. It turns the error's file path into a path relative
 * to the store root and removes the directory there when it exists and is empty. Otherwise it
 * moves the entry's metadata directory out of the backup. Unlike the backup-file handler, it does
 * no metadata sync and does not handle configuration-file errors. Any other exception type escapes
 * unchanged.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFiles;
import com.jalretia.lib.Error.UnableToReadBackupFileError;
import com.jalretia.lib.Future;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;

import java.util.Set;

import org.openzal.zal.Utils;

public class UnableToReadExportFileHandler implements BackupStoreExceptionHandler
{
  private final BackupStoreAccessor mBackupStoreAccessor;
  private final LegacyBackupStoreSaveCorruptedFiles mSaveCorruptedFiles;

  public UnableToReadExportFileHandler(
    BackupStoreAccessor backupStoreAccessor,
    LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles)
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mSaveCorruptedFiles = saveCorruptedFiles;
  }

  @Override
  public boolean handleException(Throwable throwable,
    Set<Throwable> exceptions) throws Throwable
  {
    try
    {
      throw throwable;
    }
    catch(UnableToReadBackupFileError e)
    {
      // path of the unreadable file relative to the backup root
      RelativePath path = new RelativePath(
        e.getFilePath().toString().replaceFirst(
          mBackupStoreAccessor.getRoot().getPath().toString(), ""));
      Directory directory = mBackupStoreAccessor.getRoot().resolveDirectory(path);
      // The else branch also covers a path that does not exist; in that case a move of the entry's
      // directory is still requested.
      if(directory.exists().syncAndGet() && !directory.iterator().syncAndGet().hasNext())
      {
        ZELog.backup.info("Metadata backup file for " + e.getEntryId() + " is an empty directory. Removing it.");
        directory.removeIfEmpty();
      }
      else
      {
        Future<Null, VfsError> future = mSaveCorruptedFiles.moveInvalidMetadataDirectory(e.getEntryId());
        // A failed move is logged as a warning but does not change the result: true is returned
        // either way.
        if(!future.awaitUninterruptibly().isSuccess())
        {
          ZELog.backup.warn(Utils.exceptionToString(future.cause()));
        }
        ZELog.backup.info("Metadata backup file for " + e.getEntryId() + " is a not empty directory. Moving it out of backup.");
      }
      return true;
    }
  }
}
