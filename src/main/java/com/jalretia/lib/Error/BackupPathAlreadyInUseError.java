/*
 * Blocking error for a backup path that is already in use; both constructors record the path and
 * raise the severity to ERROR.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.ZEOperation;

public class BackupPathAlreadyInUseError extends OperationBlockingError {
  public BackupPathAlreadyInUseError(ZEOperation operation, String path) {
    super(operation, ErrorCode.BACKUP_PATH_ALREADY_IN_USE);
    setDetail("path", path);
    setSeverity(SeverityLevel.ERROR);
  }

  /**
   * The single string is stored as the path detail, not as a message, and no operation is
   * attached.
   */
  public BackupPathAlreadyInUseError(String message) {
    super(ErrorCode.BACKUP_PATH_ALREADY_IN_USE);
    setDetail("path", message);
    setSeverity(SeverityLevel.ERROR);
  }
}
