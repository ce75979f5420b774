/*
 * Operation-blocking subtype at CRITICAL severity whose constructors each take an explicit code,
 * with or without an operation.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class OperationCriticalError extends OperationBlockingError
{
  public OperationCriticalError(ErrorCode code)
  {
    super(code);
  }

  public OperationCriticalError(ZEOperation op, ErrorCode code)
  {
    super(op, code);
  }
}
