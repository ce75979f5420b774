/*
 * Adapts a ZEMoveBlobOperation to UpdateLegacyOperationStats by forwarding feedback and state
 * checks to it, so any OperationStoppedError it raises reaches the caller.
 */
package com.jalretia.op.powerstore;

import com.jalretia.lib.Error.OperationStoppedError;
import com.jalretia.op.UpdateLegacyOperationStats;

public class MoveBlobOperationStats implements UpdateLegacyOperationStats
{
  private final ZEMoveBlobOperation mMoveBlobOperation;

  public MoveBlobOperationStats(ZEMoveBlobOperation moveBlobOperation)
  {
    mMoveBlobOperation = moveBlobOperation;
  }

  @Override
  public void feedback()
  {
    mMoveBlobOperation.feedback();
  }

  @Override
  public void checkOperationState() throws OperationStoppedError
  {
    mMoveBlobOperation.checkOperationState();
  }
}
