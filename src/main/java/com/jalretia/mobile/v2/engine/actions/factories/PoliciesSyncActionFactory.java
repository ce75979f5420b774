/*
 * Declares how a PoliciesSyncAction is made for a given mailbox and device id.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.engine.actions.PoliciesSyncAction;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.Mailbox;

public interface PoliciesSyncActionFactory
{
  PoliciesSyncAction create(Mailbox mailbox, DeviceId deviceId);
}
