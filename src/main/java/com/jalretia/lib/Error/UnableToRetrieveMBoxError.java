/*
 * Signals a mailbox that could not be retrieved, as an operation-blocking error tied to the
 * running operation.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToRetrieveMBoxError extends OperationBlockingError
{
  public UnableToRetrieveMBoxError(ZEOperation operation)
  {
    super(operation, ErrorCode.UNABLE_TO_RETRIEVE_MBOX);
  }
}
