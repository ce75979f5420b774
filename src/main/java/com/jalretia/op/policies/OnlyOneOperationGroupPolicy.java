/*
 * Refuses a request that shares any group with this policy whenever the manager already holds an
 * operation touching any of those groups. The state of the existing operation does not matter.
 * Example: a policy built with FULL_SCAN refuses a new full scan while another full scan is
 * visited, but accepts a smart scan.
 */
package com.jalretia.op.policies;

import com.jalretia.op.Operation;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.Visitor;

import java.util.concurrent.atomic.AtomicBoolean;

public class OnlyOneOperationGroupPolicy implements OperationPolicy
{

  private final OperationGroupSet mOperationGroupSet;

  /**
   * Varargs constructor, so one policy can cover several groups; any overlap with the set counts.
   */
  public OnlyOneOperationGroupPolicy(OperationGroup ... operationGroups)
  {
    mOperationGroupSet = new OperationGroupSet(operationGroups);
  }

  @Override
  public boolean canBeQueued(Operation operationToBeQueued, OperationManager operationManager)
  {
    final OperationInfo operationInfo = operationToBeQueued.getOperationInfo();

    // Requests outside every group in the set are accepted without visiting the manager.
    if (!operationInfo.getOperationGroups().containsAtLeastOne(mOperationGroupSet))
    {
      return true;
    }

    final AtomicBoolean canBeQueued = new AtomicBoolean(true);
    operationManager.visitOperations(new Visitor<StatefulOperation>()
    {
      @Override
      public void visit(StatefulOperation element)
      {
        // This local shadows the outer operationInfo and refers to the visited element, not the
        // request.
        OperationInfo operationInfo = element.getOperationInfo();
        if (operationInfo.getOperationGroups().containsAtLeastOne(mOperationGroupSet))
        {
          // The flag only ever goes from true to false, and visiting continues after a match.
          canBeQueued.set(false);
        }
      }
    });

    return canBeQueued.get();
  }

  @Override
  public String rejectCause()
  {
    return "Only one of [ " + mOperationGroupSet.toString() + " ] allowed for this module.";
  }
}
