package com.jalretia.op.policies;

import com.jalretia.op.Operation;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;

import java.util.Iterator;

/**
 * Accepts a restore-on-new operation if there is no other restore operation
 * targeting the same account queued.
 */
public class RestoreAccountOperationPolicy implements OperationPolicy
{
  private final OperationGroupSet mOperationGroups;

  public RestoreAccountOperationPolicy()
  {
    mOperationGroups = new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.RESTORE, OperationGroup.NEW);
  }

  /**
   * Checks if operation can be queued.
   * It is checked against the destination account, and it can be queued if no other restore-on-new operation
   * targeting the same account is already queued.
   *
   * @param operationToBeQueued - {@link Operation} to be queued
   * @param operationManager - provides access for inspecting already queued operations
   * @return true if all tests pass otherwise false
   */
  @Override
  public boolean canBeQueued(Operation operationToBeQueued, OperationManager operationManager)
  {
    // The group set must equal BACKUP, RESTORE, NEW exactly. Any other operation, including one
    // with extra groups, is accepted without further checks.
    if (!operationToBeQueued.getOperationInfo().getOperationGroups().equals(mOperationGroups))
    {
      return true;
    }

    if (!operationToBeQueued.getOperationInfo().getName().equals("RestoreOnNew"))
    {
      return true;
    }

    // With no destination account there is nothing to compare, so the operation is accepted.
    String dstAccount = operationToBeQueued.exportParameters().optString("dstAccountName", "");
    if (dstAccount.isEmpty())
    {
      return true;
    }

    // Every operation the manager returns is checked. A match on name, exact groups and
    // case-sensitive account name rejects. Entries lacking the parameter read as "" and never
    // match, since dstAccount is non-empty here.
    Iterator<StatefulOperation> queuedOperationIterator = operationManager.getAllOperations();
    while (queuedOperationIterator.hasNext())
    {
      StatefulOperation queuedOperation = queuedOperationIterator.next();

      if (queuedOperation.getOperationInfo().getName().equals("RestoreOnNew") &&
          queuedOperation.getOperationInfo().getOperationGroups().equals(mOperationGroups) &&
          dstAccount.equals(queuedOperation.exportParameters().optString("dstAccountName", "")))
      {
        return false;
      }
    }

    return true;
  }

  @Override
  public String rejectCause()
  {
    return "Another restore operation to the same account was already queued";
  }
}
