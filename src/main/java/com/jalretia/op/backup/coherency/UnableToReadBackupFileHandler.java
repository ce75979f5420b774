/*
 * Recovers from unreadable files in the backup store. For an unreadable metadata file it removes
 * the directory at that path if it exists and is empty; otherwise it moves the entry's metadata
 * directory out of the backup. In both cases it then syncs or deletes the entry's metadata. For an
 * unreadable configuration file it moves the corrupted file aside and returns true only if the
 * move succeeded. Exception types other than these two escape unchanged.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreMetadataSync;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFiles;
import com.jalretia.lib.Error.UnableToReadBackupFileError;
import com.jalretia.lib.Error.UnableToReadConfigurationBackupFileError;
import com.jalretia.lib.Future;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Set;

import org.openzal.zal.Utils;

public class UnableToReadBackupFileHandler implements BackupStoreExceptionHandler
{
  private final BackupStoreAccessor mBackupStoreAccessor;
  private final LegacyBackupStoreSaveCorruptedFiles mSaveCorruptedFiles;
  private final LegacyBackupStoreMetadataSync mMetadataSync;
  private final ExceptionReceiver mExceptionReceiver;

  public UnableToReadBackupFileHandler(
    BackupStoreAccessor backupStoreAccessor,
    LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles,
    LegacyBackupStoreMetadataSync metadataSync)
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mSaveCorruptedFiles = saveCorruptedFiles;
    mMetadataSync = metadataSync;
    mExceptionReceiver = new EmptyExceptionReceiver();
  }

  @Override
  public boolean handleException(Throwable throwable,
    Set<Throwable> exceptions) throws Throwable
  {
    try
    {
      // Rethrowing lets the catch clauses below choose the branch by exception type.
      throw throwable;
    }
    catch(UnableToReadBackupFileError e)
    {
      // path of the unreadable file relative to the backup root
      RelativePath path = new RelativePath(
        e.getFilePath().toString().replaceFirst(
          mBackupStoreAccessor.getRoot().getPath().toString(), ""));
      // For example, a root of /backup and a file path of /backup/acc/meta leave /acc/meta, which
      // is then resolved back under the root.
      Directory directory = mBackupStoreAccessor.getRoot().resolveDirectory(path);
      // A missing directory also falls to the else branch, so a move is attempted even when
      // nothing exists at the path.
      if(directory.exists().syncAndGet() && !directory.iterator().syncAndGet().hasNext())
      {
        ZELog.backup.info("Metadata backup file for " + e.getEntryId() + " is an empty directory. Removing it.");
        directory.removeIfEmpty();
      }
      else
      {
        Future<Null, VfsError> future = mSaveCorruptedFiles.moveInvalidMetadataDirectory(e.getEntryId());
        // A failed move is only logged; the metadata sync below still runs and the handler still
        // returns true.
        if(!future.awaitUninterruptibly().isSuccess())
        {
          ZELog.backup.warn(Utils.exceptionToString(future.cause()));
        }
        ZELog.backup.info("Metadata backup file for " + e.getEntryId() + " is a not empty directory. Moving it out of backup.");
      }
      mMetadataSync.syncOrDelete(e.getEntryId(), mExceptionReceiver);
      return true;
    }
    catch(UnableToReadConfigurationBackupFileError e2)
    {
      Future<WriteInfo, VfsError> future = mSaveCorruptedFiles.moveCorruptedFile(e2.getPath());
      // Waits for the move to finish so the returned flag reflects its outcome rather than a
      // pending state.
      future.sync();

      return future.isSuccess();
    }
  }
}
