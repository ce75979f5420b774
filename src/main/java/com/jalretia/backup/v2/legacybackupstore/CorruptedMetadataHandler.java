/*
 * Repairs corrupted backup metadata according to the exception type. For malformed JSON, the
 * entry's metadata file is moved aside and the entry is then resynced or deleted. An invalid
 * backup file is moved aside by its path. Invalid account metadata moves the whole account's
 * metadata directory. Other throwable types go to the caller.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.lib.Error.InvalidBackupAccountMetadata;
import com.jalretia.lib.Error.InvalidBackupFileError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;

import java.util.Set;

public class CorruptedMetadataHandler implements BackupStoreExceptionHandler
{

  private final LegacyBackupStoreSaveCorruptedFiles mSaveCorruptedFiles;
  private final LegacyBackupStoreMetadataSync mMetadataSync;
  /**
   * Receives any errors raised during the resync.
   */
  private final EmptyExceptionReceiver mExceptionReceiver;

  public CorruptedMetadataHandler(
    LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles,
    LegacyBackupStoreMetadataSync metadataSync )
  {
    mSaveCorruptedFiles = saveCorruptedFiles;
    mMetadataSync = metadataSync;
    mExceptionReceiver = new EmptyExceptionReceiver();
  }

  @Override
  public boolean handleException(Throwable e,
    Set<Throwable> exceptions ) throws Throwable
  {
    try
    {
      // Rethrowing lets the catch clauses choose by exception type.
      throw e;
    }
    catch ( JSONException handledException )
    {
      // syncAndGet waits for the move to finish, so the resync below does not see the corrupted
      // file.
      mSaveCorruptedFiles.moveCorruptedMetadataFile(handledException.getEntryId()).syncAndGet();
      ZELog.backup.info( "Fixing corrupted metadata for " + handledException.getEntryId());
      mMetadataSync.syncOrDelete( handledException.getEntryId(), mExceptionReceiver );
      return true;
    }
    catch ( InvalidBackupFileError handledException )
    {
      ZELog.backup.info( "Removing invalid backup file: "
        + handledException.getPath().toString());
      mSaveCorruptedFiles.moveCorruptedFile( handledException.getPath() ).syncAndGet();
      return true;
    }
    catch ( InvalidBackupAccountMetadata handledException )
    {
      // Unlike the two cases above, this move is neither waited on nor logged.
      mSaveCorruptedFiles.moveInvalidMetadataDirectory(
        handledException.getZimbraId().toString());
      return true;
    }
  }
}
