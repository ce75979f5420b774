/*
 * Holds queueing policies per module and applies them before an operation is queued. It throws
 * when any policy refuses.
 */
package com.jalretia.op.policies;

import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.op.ModuleName;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;

public interface OperationPolicyManager
{

  void addPolicy(ModuleName moduleName, OperationPolicy operationPolicy);

  void applyOperationsPolicy(Operation operation, OperationManager operationManager)
    throws UnableToQueueOperationError;

}
