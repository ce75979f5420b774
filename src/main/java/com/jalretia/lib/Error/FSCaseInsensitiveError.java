/*
 * Critical operation error for a case-insensitive filesystem path, sharing the CASE_INSENSITIVE
 * code with CaseInsensitiveBackupError.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class FSCaseInsensitiveError extends OperationCriticalError {
  public FSCaseInsensitiveError(ZEOperation operation, String path) {
    super(operation, ErrorCode.CASE_INSENSITIVE);
    setDetail("path", path);
  }
}
