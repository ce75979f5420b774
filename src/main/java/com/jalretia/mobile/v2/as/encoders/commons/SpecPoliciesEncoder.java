/*
 * Maps a provisioning PolicyType to an integer code through translateInWbml.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.engine.actions.provision.PolicyType;

public interface SpecPoliciesEncoder {
  int translateInWbml(PolicyType policy);
}
