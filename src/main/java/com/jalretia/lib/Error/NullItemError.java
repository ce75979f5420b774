/*
 * CRITICAL operation-blocking error with NULL_ITEM_PROCESSED, tied to the given operation.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class NullItemError extends OperationBlockingError
{
  public NullItemError(ZEOperation op)
  {
    super(op, ErrorCode.NULL_ITEM_PROCESSED);
  }
}
