/*
 * Signals that free space ran out, stopping the operation and recording the given size under
 * "space".
 */
package com.jalretia.lib.Error;

import com.jalretia.op.OperationId;
import com.jalretia.op.ZEOperation;

import java.util.UUID;

public class UnavailableFreeSpaceError extends OperationStoppedError
{
  public UnavailableFreeSpaceError(ZEOperation operation, long size)
  {
    super(operation, ErrorCode.FREE_SPACE_UNAIVALABLE);
    setDetail("space", size);
  }

  /**
   * Accepts a bare UUID and wraps it in an OperationId, for callers holding only the id and not
   * the operation object.
   */
  public UnavailableFreeSpaceError(UUID operationId, long size)
  {
    super(new OperationId(operationId), ErrorCode.FREE_SPACE_UNAIVALABLE);
    setDetail("space", size);
  }
}
