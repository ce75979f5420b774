package com.jalretia.lib.Error;

public class UnableToReadBackupDirectoryError extends OperationBlockingError
{
  /**
   * No path or other detail is recorded.
   */
  public UnableToReadBackupDirectoryError()
  {
    super(ErrorCode.UNABLE_TO_READ_BACKUP_DIRECTORY);
  }
}
