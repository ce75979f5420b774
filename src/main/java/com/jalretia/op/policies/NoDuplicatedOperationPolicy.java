package com.jalretia.op.policies;

import com.jalretia.op.Operation;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.Visitor;

import java.util.concurrent.atomic.AtomicBoolean;

public class NoDuplicatedOperationPolicy implements OperationPolicy
{

  /**
   * Allow only one operation per module/name at the time.
   * User has to ask cancellation or wait one operation of the same type.
   *
   * @param operationToBeQueued
   * @param operationManager
   * @return true if no other similar operation is queued or running.
   */
  @Override
  public boolean canBeQueued(Operation operationToBeQueued, OperationManager operationManager)
  {
    final OperationInfo operationInfo = operationToBeQueued.getOperationInfo();

    final AtomicBoolean canBeQueued = new AtomicBoolean(true);
    operationManager.visitOperations(new Visitor<StatefulOperation>()
    {
      @Override
      public void visit(StatefulOperation element)
      {
        OperationInfo elementOperationInfo = element.getOperationInfo();
        // Operations of other modules never block, even when they have the same name.
        if (!operationInfo.getModuleName().equals(elementOperationInfo.getModuleName()))
        {
          return;
        }

        // Both names are compared with equals(). Once any match sets the flag to false, later
        // visits do not reset it.
        if (operationInfo.getName().equals(element.getOperationInfo().getName()))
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
    return "Another operation of the same type is already queued or running.";
  }
}
