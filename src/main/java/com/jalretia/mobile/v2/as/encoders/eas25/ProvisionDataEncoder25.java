/*
 * Accepts the list of policy values and writes nothing to the writer for any input, including an
 * empty or null list.
 */
package com.jalretia.mobile.v2.as.encoders.eas25;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.ProvisionDataEncoder;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyValue;

import java.io.IOException;
import java.util.List;

public class ProvisionDataEncoder25 implements ProvisionDataEncoder
{

  @Override
  public void encode(AsWriter encoder, List<PolicyValue> policyValues) throws IOException {
  }
}
