/*
 * Signals a backup log file that could not be saved, carrying its path as "path".
 */
package com.jalretia.lib.Error;

public class UnableToSaveBackupLogFileError extends ZxError
{
  public UnableToSaveBackupLogFileError(String path)
  {
    super(ErrorCode.UNABLE_TO_SAVE_BACKUP_LOG);
    setDetail("path", path);
  }
}
