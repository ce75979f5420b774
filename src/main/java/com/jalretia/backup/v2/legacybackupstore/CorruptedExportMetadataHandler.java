/*
 * Handles three kinds of corruption met while reading export metadata by logging the problem and
 * moving the offending file out of the way. Malformed JSON and an item whose parent folder is
 * missing both move that entry's metadata file. An invalid backup file is moved by its path.
 * Nothing is rebuilt, and other throwable types go to the caller.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.lib.Error.InvalidBackupFileError;
import com.jalretia.lib.Error.ParentNotFoundInBackupException;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;

import java.util.Set;

public class CorruptedExportMetadataHandler implements BackupStoreExceptionHandler
{
  private final LegacyBackupStoreSaveCorruptedFiles mSaveCorruptedFiles;

  public CorruptedExportMetadataHandler(
    LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles
  )
  {
    mSaveCorruptedFiles = saveCorruptedFiles;
  }

  @Override
  public boolean handleException(
    Throwable e,
    Set<Throwable> exceptions
  )
    throws Throwable
  {
    try
    {
      // Rethrowing lets the catch clauses choose by type; each handled case returns true.
      throw e;
    }
    catch( JSONException handledException )
    {
      ZELog.backup.info("Removing corrupted metadata for "+handledException.getEntryId());
      mSaveCorruptedFiles.moveCorruptedMetadataFile(handledException.getEntryId());
      return true;
    }
    catch( ParentNotFoundInBackupException handledException )
    {
      ZELog.backup.info(
        "Removing corrupted metadata for "+handledException.getItemId()+". " +
          "Missing parent folder: "+handledException.getParentId()
      );
      // The item id is turned into a string that names the metadata file to move.
      mSaveCorruptedFiles.moveCorruptedMetadataFile(handledException.getItemId().toString());
      return true;
    }
    catch( InvalidBackupFileError handledException )
    {
      ZELog.backup.info("Removing invalid backup file: "+handledException.getPath().toString());
      mSaveCorruptedFiles.moveCorruptedFile( handledException.getPath() );
      return true;
    }
  }
}
