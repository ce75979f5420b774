/*
 * Decides whether a new operation may start, given the operations already running. A BACKUP
 * candidate is refused while any running operation holds COHERENCY, SMART_SCAN or PURGE if it
 * holds one of those groups itself. A SCAN candidate is capped by running SCAN operations, and
 * other BACKUP candidates by running BACKUP operations not counted as SCAN. Any other module may
 * start only when none of its own operations runs. Group counts are rebuilt on each call, and no
 * state is kept between calls.
 */
package com.jalretia.op.policies;

import com.google.inject.Inject;
import com.jalretia.op.ModuleName;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationRunningManager
{
  /**
   * Exclusive cap on running SCAN operations for a SCAN candidate: with 3 running it may start,
   * and with 4 it is refused.
   */
  public static final int MAX_SCAN_OPERATION = 4;
  /**
   * Applies only outside BACKUP: fewer than 1 means no operation of the same module may be
   * running.
   */
  public static final int MAX_OPERATION_PER_MODULE = 1;
  private static final int MAX_BACKUP_OPERATION = 2;

  @Inject
  public OperationRunningManager()
  {
  }

  public boolean canOperationStart(List<Operation> operationRunning, OperationInfo operationInfo)
  {
    OperationGroupSet operationGroupSet = operationInfo.getOperationGroups();
    // The six pair checks run before the SCAN test, so a SCAN candidate that also holds a
    // conflicting group is refused whatever the SCAN count.
    if (operationInfo.getModuleName().equals(ModuleName.BACKUP))
    {
      // Counts cover running operations of every module, and an operation in several groups adds
      // one to each.
      Map<OperationGroup, Integer> currentGroups = countCurrentGroups(operationRunning);
      if (moreThanOne(operationGroupSet, currentGroups, OperationGroup.COHERENCY, OperationGroup.COHERENCY))
      {
        return false;
      }

      if (moreThanOne(operationGroupSet, currentGroups, OperationGroup.SMART_SCAN, OperationGroup.COHERENCY))
      {
        return false;
      }

      if (moreThanOne(operationGroupSet, currentGroups, OperationGroup.SMART_SCAN, OperationGroup.SMART_SCAN))
      {
        return false;
      }

      if (moreThanOne(operationGroupSet, currentGroups, OperationGroup.SMART_SCAN, OperationGroup.PURGE))
      {
        return false;
      }

      if (moreThanOne(operationGroupSet, currentGroups, OperationGroup.PURGE, OperationGroup.PURGE))
      {
        return false;
      }

      if (moreThanOne(operationGroupSet, currentGroups, OperationGroup.COHERENCY, OperationGroup.PURGE))
      {
        return false;
      }

      if (operationGroupSet.contains(OperationGroup.SCAN))
      {
        // Returns early, so a SCAN candidate skips the BACKUP-count limit below.
        return countRunningOperation(currentGroups, OperationGroup.SCAN) < MAX_SCAN_OPERATION;
      }

      // With 3 BACKUP running, 1 of them SCAN, 3 - 1 = 2 reaches 2, so the start is refused.
      // With 1 non-scan BACKUP running, 1 < 2 and a second may start.
      int runningOperationsPerModule = countRunningOperation(operationRunning, ModuleName.BACKUP);
      if (runningOperationsPerModule - countRunningOperation(currentGroups, OperationGroup.SCAN) >= MAX_BACKUP_OPERATION)
      {
        return false;
      }

      return true;
    }
    else
    {
      int runningOperationsPerModule = countRunningOperation(operationRunning, operationInfo.getModuleName());
      if (runningOperationsPerModule < MAX_OPERATION_PER_MODULE)
      {
        return true;
      }
      return false;
    }
  }

  /**
   * True when candidate and running set meet on the pair in either direction; with equal groups
   * both tests coincide. Example: candidate {PURGE}, counts {SMART_SCAN=1}, pair (SMART_SCAN,
   * PURGE) gives true through the second test.
   */
  private boolean moreThanOne(OperationGroupSet operationGroupSet, 
                              Map<OperationGroup, Integer> currentGroups, 
                              OperationGroup group1, 
                              OperationGroup group2)
  {
    if (operationGroupSet.contains(group1) && countRunningOperation(currentGroups, group2) > 0)
    {
      return true;
    }
    if (operationGroupSet.contains(group2) && countRunningOperation(currentGroups, group1) > 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Groups with no running operation get no entry in the map.
   */
  private Map<OperationGroup, Integer> countCurrentGroups(List<Operation> operationRunning)
  {
    Map<OperationGroup, Integer> map = new HashMap<>(10);

    for(Operation operation : operationRunning)
    {
      OperationInfo operationInfo = operation.getOperationInfo();
      for(OperationGroup current : operationInfo.getOperationGroups())
      {
        Integer count = map.get(current);
        if(count == null)
        {
          count = 0;
        }
        count++;
        map.put(current, count);
      }
    }
    return map;
  }

  private int countRunningOperation(List<Operation> operationRunning, ModuleName moduleName)
  {
    int runningGroupOperationsCounter = 0;
    for(Operation operation : operationRunning)
    {
      if(operation.getOperationInfo().getModuleName().equals(moduleName))
      {
        runningGroupOperationsCounter++;
      }
    }
    return runningGroupOperationsCounter;
  }

  /**
   * A missing key means no running operation in that group, so 0 is returned instead of unboxing
   * null.
   */
  private int countRunningOperation(Map<OperationGroup, Integer> operationRunning, OperationGroup group)
  {
    Integer counter = operationRunning.get(group);
    return counter == null ? 0 : counter;
  }
}
