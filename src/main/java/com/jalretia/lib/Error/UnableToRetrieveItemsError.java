/*
 * Signals items that could not be retrieved, as an operation-blocking error tied to the running
 * operation.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToRetrieveItemsError extends OperationBlockingError
{
  public UnableToRetrieveItemsError(ZEOperation operation)
  {
    super(operation, ErrorCode.UNABLE_TO_RETRIEVE_ITEMS);
  }
}
