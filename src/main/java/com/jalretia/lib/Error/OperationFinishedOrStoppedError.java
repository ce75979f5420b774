/*
 * Signals OPERATION_FINISHED_OR_STOPPED and stores the operation UUID as text in detail 'id';
 * operation must not be null.
 */
package com.jalretia.lib.Error;

import java.util.UUID;

public class OperationFinishedOrStoppedError extends ZxError
{
  public OperationFinishedOrStoppedError(UUID operation)
  {
    super(ErrorCode.OPERATION_FINISHED_OR_STOPPED);
    setDetail("id", operation.toString());
  }
}
