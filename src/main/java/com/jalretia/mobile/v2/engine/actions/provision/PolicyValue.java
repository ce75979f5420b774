/*
 * One policy paired with its optional text value; a null value means the account does not set that
 * policy.
 */
package com.jalretia.mobile.v2.engine.actions.provision;

import org.jetbrains.annotations.Nullable;

/**
 * The value of one policy for an account, as written in the provisioning document; a policy the
 * account does not set has no value and is left out.
 */
public class PolicyValue
{
  private final PolicyType mPolicyType;
  private final String     mValue;

  public PolicyValue(PolicyType policyType, @Nullable String value)
  {
    mPolicyType = policyType;
    mValue = value;
  }

  public PolicyType getPolicyType()
  {
    return mPolicyType;
  }

  /**
   * This is the only test PolicyValueSerializer makes before writing the policy, so a null value
   * is never written as a JSON null.
   */
  public boolean hasValue()
  {
    return mValue != null;
  }

  public String getValue()
  {
    return mValue;
  }
}
