/*
 * CRITICAL stop error built either from an operation and a code, or from only an operation ID
 * recorded as detail 'id'.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.OperationId;
import com.jalretia.op.ZEOperation;

public class OperationStoppedError extends OperationCriticalError
{
  public OperationStoppedError(ZEOperation op, ErrorCode code)
  {
    super(op, code);
  }

  /**
   * No operation is attached here, so notifications use the no-operation subject, body and null
   * key.
   */
  public OperationStoppedError(OperationId operationId, ErrorCode operationFinishedOrStopped)
  {
    super(operationFinishedOrStopped);
    setDetail("id", operationId.toString());
  }
}
