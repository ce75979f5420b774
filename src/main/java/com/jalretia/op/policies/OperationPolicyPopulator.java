/*
 * Registers a module's queueing policies with the policy manager.
 */
package com.jalretia.op.policies;

public interface OperationPolicyPopulator
{
  void populate(OperationPolicyManager policyManager);
}
