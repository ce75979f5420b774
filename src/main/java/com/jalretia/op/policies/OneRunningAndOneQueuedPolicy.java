/*
 * Limits operations in one group while letting one already be running. A request is refused when
 * it belongs to the group and at least one visited operation of that group is QUEUED. Operations
 * outside the group always pass. Example: with one smart scan running and none queued, a new smart
 * scan is accepted. A further request then meets that queued scan and is refused.
 */
package com.jalretia.op.policies;

import com.jalretia.op.Operation;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationManager;
import com.jalretia.op.OperationState;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.Visitor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One's queueable and one's running at most
 * [ _ index 0, 1 ]
 *   _____    _____      _____
 * -> | R | -> | _ | -> |   |
 *   -----    -----      -----
 */
public class OneRunningAndOneQueuedPolicy implements OperationPolicy
{

  private final OperationGroup mOperationGroup;

  public OneRunningAndOneQueuedPolicy(OperationGroup operationGroup)
  {
    mOperationGroup = operationGroup;
  }

  @Override
  public boolean canBeQueued(Operation operationToBeQueued, OperationManager operationManager)
  {
    final AtomicInteger runningCounter = new AtomicInteger(0);
    final AtomicInteger queuedCounter = new AtomicInteger(0);

    // Requests not in the group skip the scan entirely and are accepted.
    if (operationToBeQueued.getOperationInfo().getOperationGroups().contains(mOperationGroup))
    {
      operationManager.visitOperations(new Visitor<StatefulOperation>()
      {
        @Override
        public void visit(StatefulOperation element)
        {
          // Only visited operations in the same group are examined.
          if (element.getOperationInfo().getOperationGroups().contains(mOperationGroup))
          {
            OperationState state = element.getOperationState();
            // Only the QUEUED state adds to the queued count.
            if (state.equals(OperationState.QUEUED))
            {
              queuedCounter.incrementAndGet();
            }
          }
        }
      });

      if (runningCounter.get() >= 2)
      {
        return false;
      }
      else if (queuedCounter.get() >= 1)
      {
        // One queued member of the group is enough to refuse the request.
        return false;
      }
    }

    return true;
  }

  @Override
  public String rejectCause()
  {
    // The group name comes from the enum's toString().
    return "Cannot queue more than once operation of type [ " + mOperationGroup.toString() + " ]";
  }
}
