/*
 * Refuses a request when the manager already holds any operation of the same module, whatever its
 * name, group or state.
 */
package com.jalretia.op.policies;

import com.jalretia.op.Operation;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.Visitor;

import java.util.concurrent.atomic.AtomicBoolean;

public class OnlyOneOperationPerModulePolicy implements OperationPolicy
{

  @Override
  public boolean canBeQueued(Operation operationToBeQueued, OperationManager operationManager)
  {
    final AtomicBoolean canBeQueued = new AtomicBoolean(true);

    final OperationInfo operationInfo = operationToBeQueued.getOperationInfo();
    operationManager.visitOperations(new Visitor<StatefulOperation>()
    {
      @Override
      public void visit(StatefulOperation element)
      {
        OperationInfo elementOperationInfo = element.getOperationInfo();
        // Module names are compared with equals, so any visited operation of that module refuses
        // the request.
        if (elementOperationInfo.getModuleName().equals(operationInfo.getModuleName()))
        {
          canBeQueued.set(false);
        }
      }
    });

    return canBeQueued.get();
  }

  @Override
  public String rejectCause()
  {
    return "Only one operation for this module allowed.";
  }
}
