/*
 * Writes provisioning responses from events. The start event writes the header and opens the
 * provision container, and the end event closes it. Each event between them adds a status plus
 * either a policy block, a remote-wipe tag, or nothing more. For the full policy block, the
 * injected ProvisionDataEncoder writes the policy values inside the data container.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.ProvisionStatusResponseEvent;
import com.jalretia.mobile.v2.as.events.RequestRemoteWipeEvent;
import com.jalretia.mobile.v2.as.events.SendPoliciesEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.WipeDeviceRequestEvent;
import com.jalretia.mobile.v2.as.events.WipeDeviceResponseEvent;
import com.jalretia.mobile.v2.as.events.types.ProvisionStatusResponse;
import com.jalretia.mobile.v2.as.parsers.provisionutils.ProvisionType;

import java.io.IOException;

public class ProvisionEncoder extends EncoderAdapter {
  private static final int TAG_PROVISION = 3589;
  private static final int TAG_STATUS = 3595;

  private static final int TAG_POLICIES = 3590;
  private static final int TAG_REMOTEWIPE = 3596;
  private static final int TAG_POLICY = 3591;
  private static final int TAG_POLICYTYPE = 3592;
  private static final int TAG_POLICYKEY = 3593;
  /**
   * Same code as TAG_STATUS, so the top-level status and the per-policy status are written with
   * the same tag value.
   */
  private static final int TAG_POLICYSTATUS = 3595;
  private static final int TAG_DATA = 3594;
  private static final int TAG_EASPROVISIONDOC = 3597;
  private ProvisionDataEncoder mDataEncoder;

  @Inject
  public ProvisionEncoder(ProvisionDataEncoder dataEncoder) {
    mDataEncoder = dataEncoder;
  }

  @Override
  public void encode(AsWriter writer, StartEvent startEvent) throws IOException {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_PROVISION);
  }

  @Override
  public void encode(AsWriter writer, EndEvent endEvent) throws IOException {
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ProvisionStatusResponseEvent provisionStatusResponseEvent) throws IOException {
    // The outer status is always the Success code; the event's own response code goes into the
    // policy's status below.
    writer.writeTagWithContent(TAG_STATUS, ProvisionStatusResponse.Success.getCode());
    writer.writeTagWithContent(TAG_POLICIES);
    // Opens the policies container and then the policy container; the two end tags below close
    // them in reverse order, leaving the provision container open for the end event.
    writer.writeTagWithContent(TAG_POLICY);
    writer.writeTagWithContent(TAG_POLICYTYPE, ProvisionType.MSEASProvisioningWBXML.toString());
    writer.writeTagWithContent(TAG_STATUS, provisionStatusResponseEvent.getProvisionStatusResponse().getCode());
    // The policy key is optional here, unlike in the send-policies reply, where it is always
    // written.
    if (provisionStatusResponseEvent.getKey().hasValue()) {
      writer.writeTagWithContent(TAG_POLICYKEY, provisionStatusResponseEvent.getKey().getValue());
    }
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, WipeDeviceRequestEvent wipeDeviceRequestEvent) throws IOException {
    writer.writeTagWithContent(TAG_STATUS, ProvisionStatusResponse.Success.getCode());
    // Uses writeTag for the remote-wipe tag, and no end tag follows it in this method.
    writer.writeTag(TAG_REMOTEWIPE);
  }

  @Override
  public void encode(AsWriter writer, WipeDeviceResponseEvent wipeDeviceResponseEvent) throws IOException {
    // Writes only the Success status, with no other tag.
    writer.writeTagWithContent(TAG_STATUS, ProvisionStatusResponse.Success.getCode());
  }

  @Override
  public void encode(AsWriter writer, SendPoliciesEvent event) throws IOException {
    writer.writeTagWithContent(TAG_STATUS, ProvisionStatusResponse.Success.getCode());
    writer.writeTagWithContent(TAG_POLICIES);
    writer.writeTagWithContent(TAG_POLICY);
    writer.writeTagWithContent(TAG_POLICYTYPE, ProvisionType.MSEASProvisioningWBXML.toString());
    writer.writeTagWithContent(TAG_POLICYSTATUS, event.getStatus().getCode());
    writer.writeTagWithContent(TAG_POLICYKEY, event.getKey());
    // Opens the data container; the three end tags after the delegate close data, policy and
    // policies in that order, which needs the delegate to leave its own tags balanced.
    writer.writeTagWithContent(TAG_DATA);
    mDataEncoder.encode(writer, event.getPolicyValueList());
    writer.writeEndTag();
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, RequestRemoteWipeEvent remoteWipeEvent) throws IOException {
    // Writes only the remote-wipe tag, with no status before it.
    writer.writeTag(TAG_REMOTEWIPE);
  }
}
