/*
 * Signals an account that could not be scanned, as an operation-blocking error carrying the
 * account under "account".
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToScanAccountError extends OperationBlockingError
{
  public UnableToScanAccountError(ZEOperation operation, String account)
  {
    super(operation, ErrorCode.UNABLE_TO_SCAN_ACCOUNT);
    setDetail("account", account);
  }
}
