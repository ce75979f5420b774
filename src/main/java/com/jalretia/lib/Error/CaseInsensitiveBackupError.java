/*
 * Blocking error for a backup path on a case-insensitive location; the other constructor wraps an
 * exception and then sets no path detail.
 */
package com.jalretia.lib.Error;

public class CaseInsensitiveBackupError extends OperationBlockingError {
  public CaseInsensitiveBackupError(String path) {
    super(ErrorCode.CASE_INSENSITIVE);
    setDetail("path", path);
  }

  public CaseInsensitiveBackupError(Exception e) {
    super(e);
  }
}
