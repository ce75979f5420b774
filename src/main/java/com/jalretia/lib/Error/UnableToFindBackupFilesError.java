/*
 * Operation-blocking error with no details, constructible with or without the operation that hit
 * it.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToFindBackupFilesError extends OperationBlockingError
{
  public UnableToFindBackupFilesError()
  {
    super(ErrorCode.UNABLE_TO_FIND_BACKUP_FILES);
  }

  public UnableToFindBackupFilesError(ZEOperation op)
  {
    super(op, ErrorCode.UNABLE_TO_FIND_BACKUP_FILES);
  }
}
