/*
 * Error for an operation that could not be queued, recording its name, its module's commercial
 * name and the cause text.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.Operation;

public class UnableToQueueOperationError extends ZxError
{
  public UnableToQueueOperationError(Operation operation, String cause)
  {
    super(ErrorCode.UNABLE_TO_QUEUE_OPERATION);
    // The operation and its info must be non-null, since both the name and module details are read
    // through them.
    setDetail("name", operation.getOperationInfo().getName());
    setDetail("module", operation.getOperationInfo().getModuleName().getCommercialName());
    setDetail("cause", cause);
  }
}
