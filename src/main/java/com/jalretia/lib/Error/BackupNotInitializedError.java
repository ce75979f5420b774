/*
 * Blocking error raised when backup is not initialized, with or without the operation that hit it;
 * both constructors use BACKUP_NOT_INITIALIZED_OP.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class BackupNotInitializedError extends OperationBlockingError {
  public BackupNotInitializedError(ZEOperation operation) {
    super(operation, ErrorCode.BACKUP_NOT_INITIALIZED_OP);
  }

  public BackupNotInitializedError() {
    super(ErrorCode.BACKUP_NOT_INITIALIZED_OP);
  }
}
