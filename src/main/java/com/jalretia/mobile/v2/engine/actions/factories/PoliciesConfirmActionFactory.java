/*
 * Declares how a PoliciesConfirmAction is made from a mailbox, a device id, the parsed policy
 * status request and an algorithm version string.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.parsers.provisionutils.PolicyStatusRequest;
import com.jalretia.mobile.v2.engine.actions.PoliciesConfirmAction;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.Mailbox;

public interface PoliciesConfirmActionFactory
{
  PoliciesConfirmAction create(Mailbox mailbox, DeviceId deviceId, PolicyStatusRequest request, String algVersion);
}
