/*
 * Builds one JSON object from a list of policy values, keyed by each policy's enum name. Policies
 * without a value are skipped, so an empty list gives an empty object.
 */
package com.jalretia.mobile.v2.engine.actions.provision;

import com.jalretia.lib.json.JSONObject;

import java.util.List;

/**
 * Writes the policy values sent to a device as the JSON object stored in the device row
 * (policy_values): policy name to value, value-less policies left out.
 */
public class PolicyValueSerializer
{
  public String serializePolicyValues(List<PolicyValue> policyValues)
  {
    JSONObject jsonObject = new JSONObject();
    for( PolicyValue policyValue : policyValues )
    {
      // Value-less policies are left out rather than written with a null, so a reader sees only
      // the policies that were set.
      if( policyValue.hasValue() )
      {
        jsonObject.put(policyValue.getPolicyType().name(), policyValue.getValue());
      }
    }
    return jsonObject.toString();
  }
}
