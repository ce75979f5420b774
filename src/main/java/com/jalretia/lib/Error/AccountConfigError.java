/*
 * Blocking error for account configuration problems; the code defaults to ACCOUNT_CONFIG_ERROR
 * unless a caller supplies another, optionally tied to an operation.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class AccountConfigError extends OperationBlockingError {
  public AccountConfigError() {
    super(ErrorCode.ACCOUNT_CONFIG_ERROR);
  }

  public AccountConfigError(ErrorCode code) {
    super(code);
  }

  public AccountConfigError(ZEOperation op, ErrorCode details) {
    super(op, details);
  }
}
