/*
 * Declares how a list of policy values is written onto an AsWriter; ProvisionEncoder calls it to
 * fill the data container.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyValue;

import java.io.IOException;
import java.util.List;

public interface ProvisionDataEncoder {
  void encode(AsWriter writer, List<PolicyValue> policyValueList) throws IOException;
}
