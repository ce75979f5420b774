/*
 * Writes a list of policy values as flat tags, asking SpecPoliciesEncoder for each policy type's
 * tag code.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyValue;

import java.io.IOException;
import java.util.List;

@Singleton
public class PoliciesEncoder {
  private final SpecPoliciesEncoder mSpecPoliciesEncoder;

  public PoliciesEncoder(SpecPoliciesEncoder specPoliciesEncoder) {
    mSpecPoliciesEncoder = specPoliciesEncoder;
  }

  public void encode(AsWriter writer, List<PolicyValue> policyValueList) throws IOException {
    for (PolicyValue policyValue : policyValueList) {
      // Entries without a value are skipped, and a tag code of 0 drops the entry; an empty list
      // writes nothing.
      if (policyValue.hasValue()) {
        int tag = mSpecPoliciesEncoder.translateInWbml(policyValue.getPolicyType());
        if (tag != 0) {
          writer.writeTagWithContent(tag, policyValue.getValue());
        }
      }
    }
  }
}
