/*
 * Caps the total number of operations the manager holds. Every visited operation is counted,
 * whatever its module or state.
 */
package com.jalretia.op.policies;

import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.Visitor;

import java.util.concurrent.atomic.AtomicInteger;

public class LimitedQueueSizePolicy implements OperationPolicy
{

  /**
   * Upper bound compared against the current count before the new operation is added.
   */
  public static final int MAX_OPERATIONS = 80000;

  @Override
  public boolean canBeQueued(Operation operationToBeQueued, OperationManager operationManager)
  {
    // An AtomicInteger serves as a mutable counter that the anonymous visitor can update.
    final AtomicInteger counter = new AtomicInteger(0);

    operationManager.visitOperations(new Visitor<StatefulOperation>()
    {
      @Override
      public void visit(StatefulOperation element)
      {
        counter.incrementAndGet();
      }
    });

    // Uses <=, so a queue that already holds 80000 operations still accepts one more, reaching
    // 80001.
    return counter.get() <= MAX_OPERATIONS;
  }

  @Override
  public String rejectCause()
  {
    return "Cannot queue more than " + MAX_OPERATIONS
           + " operations, server is probably under heavy load.";
  }
}
