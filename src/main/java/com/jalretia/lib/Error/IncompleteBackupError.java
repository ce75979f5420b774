/*
 * Blocking error raised when an operation meets an incomplete backup.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class IncompleteBackupError extends OperationBlockingError {
  public IncompleteBackupError(ZEOperation operation) {
    super(operation, ErrorCode.INCOMPLETE_BACKUP);
  }
}
