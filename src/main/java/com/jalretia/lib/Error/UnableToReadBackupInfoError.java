/*
 * Operation-blocking error tied to an operation, for backup info that could not be read.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToReadBackupInfoError extends OperationBlockingError
{
  public UnableToReadBackupInfoError(ZEOperation op)
  {
    super(op, ErrorCode.UNABLE_TO_READ_BACKUP_INFO);
  }
}
