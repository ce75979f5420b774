/*
 * Translates every policy type to 0 without reading the argument, so a null type also yields 0.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.commons.SpecPoliciesEncoder;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyType;

public
class StubSpecPoliciesEncoder implements SpecPoliciesEncoder
{
  @Override
  public int translateInWbml(PolicyType policyType)
  {
    return 0;
  }
}
