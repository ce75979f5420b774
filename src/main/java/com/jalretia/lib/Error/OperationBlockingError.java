/*
 * Operation error whose constructors all fix the severity to CRITICAL, optionally tie an
 * operation, and use OPERATION_BLOCKING_ERROR unless a code is given.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.ZEOperation;

public class OperationBlockingError extends OperationError
{
  public OperationBlockingError(ZEOperation op)
  {
    super(op, SeverityLevel.CRITICAL, ErrorCode.OPERATION_BLOCKING_ERROR);
  }

  public OperationBlockingError()
  {
    super(SeverityLevel.CRITICAL, ErrorCode.OPERATION_BLOCKING_ERROR);
  }

  public OperationBlockingError(ZEOperation op, ErrorCode code)
  {
    super(op, SeverityLevel.CRITICAL, code);
  }

  public OperationBlockingError(ErrorCode code)
  {
    super(SeverityLevel.CRITICAL, code);
  }

  /**
   * The cause is attached after construction through initCause, so the code stays
   * OPERATION_BLOCKING_ERROR; initCause throws if a cause was already set.
   */
  public OperationBlockingError(ZEOperation op, Throwable e)
  {
    super(op, SeverityLevel.CRITICAL, ErrorCode.OPERATION_BLOCKING_ERROR);
    initCause(e);
  }

  public OperationBlockingError(Throwable e)
  {
    super(SeverityLevel.CRITICAL, ErrorCode.OPERATION_BLOCKING_ERROR);
    initCause(e);
  }
}
