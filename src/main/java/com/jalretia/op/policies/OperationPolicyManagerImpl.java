/*
 * Keeps an ordered list of policies for each module and checks a queued operation against its own
 * module's list. The first policy that refuses stops the check and is turned into an
 * UnableToQueueOperationError carrying that policy's reject cause. A module with no registered
 * policies lets every operation through. Populators fill the lists by calling addPolicy.
 */
package com.jalretia.op.policies;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.op.ModuleName;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationManager;

import java.util.ArrayList;
import java.util.HashMap;

@Singleton
public class OperationPolicyManagerImpl implements OperationPolicyManager
{

  /**
   * Pre-filled with an empty list for every ModuleName, so get never returns null for an enum
   * value.
   */
  private final HashMap<ModuleName, ArrayList<OperationPolicy>> mOperationsPolicy = new HashMap<ModuleName, ArrayList<OperationPolicy>>();

  @Inject
  public OperationPolicyManagerImpl()
  {
    for (ModuleName moduleName : ModuleName.values())
    {
      mOperationsPolicy.put(moduleName, new ArrayList<OperationPolicy>());
    }
  }

  @Override
  public void addPolicy(ModuleName moduleName, OperationPolicy operationPolicy)
  {
    // Duplicates are not filtered, so adding the same policy twice makes it run twice.
    mOperationsPolicy.get(moduleName).add(operationPolicy);
  }

  private ArrayList<OperationPolicy> getPoliciesForModule(ModuleName moduleName)
  {
    return mOperationsPolicy.get(moduleName);
  }

  @Override
  public void applyOperationsPolicy(Operation operationToQueue, OperationManager operationManager)
    throws UnableToQueueOperationError
  {
    OperationInfo operationInfo = operationToQueue.getOperationInfo();

    // Policies run in the order they were added. A null module name would return no list and fail
    // when the loop starts.
    for (OperationPolicy operationPolicy : getPoliciesForModule(operationInfo.getModuleName()))
    {
      boolean canBeQueued = operationPolicy.canBeQueued(operationToQueue, operationManager);

      if (!canBeQueued)
      {
        // Only the first refusing policy is reported; later policies are not evaluated.
        throw new UnableToQueueOperationError(operationToQueue, operationPolicy.rejectCause());
      }
    }
  }
}
