/*
 * Bundles a provision status, a list of PolicyValue entries and a key string so the encoder can
 * write a policy reply in one pass. The list is stored by reference, so changes the caller makes
 * after construction show up in what is encoded.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.ProvisionStatusResponse;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyValue;

import java.io.IOException;
import java.util.List;

public class SendPoliciesEvent implements Event {

  private final List<PolicyValue> mPolicyValueList;
  private final String mKey;
  private final ProvisionStatusResponse mStatus;

  /**
   * Parameter order differs from field order: status comes first, then the policy list, then the
   * key.
   */
  public SendPoliciesEvent(ProvisionStatusResponse status,
                           List<PolicyValue> policyValueList,
                           String key) {
    mPolicyValueList = policyValueList;
    mKey = key;
    mStatus = status;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }

  public List<PolicyValue> getPolicyValueList() {
    return mPolicyValueList;
  }

  public String getKey() {
    return mKey;
  }

  public ProvisionStatusResponse getStatus() {
    return mStatus;
  }
}
