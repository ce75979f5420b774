/*
 * Critical operation error raised when a backup is too old for the given operation.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class BackupTooOldError extends OperationCriticalError {
  public BackupTooOldError(ZEOperation operation) {
    super(operation, ErrorCode.BACKUP_TOO_OLD);
  }
}
