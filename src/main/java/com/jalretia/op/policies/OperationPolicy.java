/*
 * A queueing rule plus the message shown when it refuses.
 */
package com.jalretia.op.policies;

import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;

public interface OperationPolicy
{

  /**
   * Returns false to refuse adding the operation.
   */
  boolean canBeQueued(Operation operationToBeQueued, OperationManager operationManager);

  /**
   * Read only after canBeQueued has returned false.
   */
  String rejectCause();

}
