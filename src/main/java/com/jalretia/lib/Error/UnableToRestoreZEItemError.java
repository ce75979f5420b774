/*
 * Signals an item that could not be restored, as an operation-blocking error tied to the operation
 * that hit it.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToRestoreZEItemError extends OperationBlockingError
{
  public UnableToRestoreZEItemError(ZEOperation operation)
  {
    super(operation, ErrorCode.UNABLE_TO_RESTORE_ZEITEM);
  }
}
